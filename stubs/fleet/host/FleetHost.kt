// Stand-in for the Fleet host: runs the spring-boot task in the JSON file given.
package fleet.host

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.DebugSupportEntity
import fleet.kernel.plugins.loadPlugin
import fleet.protocol.run.RunTask
import fleet.spring.boot.protocol.SpringBootRunTask
import fleet.workspace.run.api.run
import fleet.workspace.spring.boot.SpringBootWorkspacePlugin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File
import java.net.ServerSocket

fun main(args: Array<String>) = runBlocking {
  SpringBootWorkspacePlugin().loadPlugin()
  var task = RunTask(SpringBootRunTask.TYPE, Json.parseToJsonElement(File(args[0]).readText()))
  if ("--debug" in args) {
    check(entities(DebugSupportEntity.typeAttr, task.type).isNotEmpty()) { "No debug support" }
    task = task.copy(properties = mapOf("debugPort" to "${ServerSocket(0).use { it.localPort }}"))
  }
  println("Exit code ${task.run()}")
}
