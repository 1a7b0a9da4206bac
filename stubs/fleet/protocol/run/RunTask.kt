// Stand-in for Fleet's run protocol.
package fleet.protocol.run

import kotlinx.serialization.json.JsonElement

data class RunTask(val type: String, val task: JsonElement, val properties: Map<String, String> = emptyMap())
