// Stand-in for Fleet's common run API.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

inline fun <reified T> RunTask.configuration(): T = Json.decodeFromJsonElement(task)

data class DebugSupportEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugSupportEntity>(DebugSupportEntity::class, ::DebugSupportEntity) {
    val typeAttr = Attribute<DebugSupportEntity, String>()
  }
}
