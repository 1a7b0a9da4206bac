/*
 * Watches the stdout of Spring Boot run tasks and forwards the server port they report. Output
 * from other task types is returned unchanged. For Spring Boot tasks, each stdout line is passed
 * to getServerPort in the plugin's scope, and each port found is sent to ensurePortForwarding on
 * the run node.
 */
package fleet.workspace.spring.boot

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.network.common.api.ensurePortForwarding
import fleet.protocol.run.RunTask
import fleet.spring.boot.protocol.SpringBootRunTask
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutLineObserver

internal data class SpringBootOutputProcessor(override val eid: EID) : RunTaskOutputProcessor {
  companion object : EntityType<SpringBootOutputProcessor>(SpringBootOutputProcessor::class, ::SpringBootOutputProcessor, RunTaskOutputProcessor)

  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    if (runTask.type != SpringBootRunTask.TYPE) {
      return OutputProcessingResult(previousOutput)
    }
    val scope = findPluginScope(SpringBootWorkspacePlugin)
    /**
     * The returned output wraps the previous output. The observer runs in the plugin scope, so it
     * may fire for several lines and request forwarding each time.
     */
    val output = previousOutput.withStdoutLineObserver(scope) { line ->
      val port = getServerPort(line)
      if (port != null) {
        previousOutput.runNodeEntity.ensurePortForwarding(port)
      }
    }
    return OutputProcessingResult(output)
  }
}
