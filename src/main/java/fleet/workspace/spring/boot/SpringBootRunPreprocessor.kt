/*
 * Rewrites a Spring Boot run task before launch. Its configuration is decoded as SpringBootRunTask
 * and copied with a new options list. The copy is then serialized back to JSON in place of the
 * original task payload, leaving every other run task field as it was.
 */
package fleet.workspace.spring.boot

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.configuration
import fleet.java.workspace.buildJavaAgentDebugArgument
import fleet.java.workspace.debugPort
import fleet.protocol.run.RunTask
import fleet.spring.boot.protocol.SpringBootRunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

internal data class SpringBootRunPreprocessor(override val eid: EID) : RunTaskPreprocessor {
  companion object : EntityType<SpringBootRunPreprocessor>(SpringBootRunPreprocessor::class, ::SpringBootRunPreprocessor, RunTaskPreprocessor)

  // Prepends the java agent debug argument to the options when a debug port is assigned
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val springBootTask = runTask.configuration<SpringBootRunTask>()
    /**
     * Without a debug port the task is returned unchanged, even though its configuration was
     * already decoded.
     */
    val debugPort = runTask.debugPort ?: return runTask
    /**
     * The agent argument goes first, so the existing options follow it in their original order.
     */
    val newTask = springBootTask.copy(options = listOf(buildJavaAgentDebugArgument(debugPort)) + springBootTask.options)
    return runTask.copy(task = Json.encodeToJsonElement(newTask))
  }
}
