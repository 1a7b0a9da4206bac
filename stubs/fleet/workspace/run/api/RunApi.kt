// Stand-in for Fleet's workspace run API, and the host's run of a task.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities
import fleet.protocol.run.RunTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

interface RunTaskPreprocessor : Entity {
  companion object {
    val typeAttr = Attribute<RunTaskPreprocessor, String>()
    val orderAttr = Attribute<RunTaskPreprocessor, Int>()
  }

  suspend fun preprocess(runTask: RunTask): RunTask
}

interface RunTaskLauncher : Entity {
  companion object {
    val typeAttr = Attribute<RunTaskLauncher, String>()
  }

  suspend fun launch(runTask: RunTask): ProcessBuilder
}

class RunNodeEntity

class RunOutput(val runNodeEntity: RunNodeEntity, val lineObservers: List<(String) -> Unit>)

fun RunOutput.withStdoutLineObserver(scope: CoroutineScope, observer: (String) -> Unit) =
  RunOutput(runNodeEntity, lineObservers + { if (scope.isActive) observer(it) })

class OutputProcessingResult(val output: RunOutput)

interface RunTaskOutputProcessor : Entity {
  companion object {
    val typeAttr = Attribute<RunTaskOutputProcessor, String>()
  }

  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult
}

suspend fun RunTask.run(): Int {
  var task = this
  entities(RunTaskPreprocessor.typeAttr, type).sortedBy { it[RunTaskPreprocessor.orderAttr] ?: 0 }.forEach { task = it.preprocess(task) }
  val process = entities(RunTaskLauncher.typeAttr, type).single().launch(task).redirectErrorStream(true).start()
  var output = RunOutput(RunNodeEntity(), emptyList())
  entities(RunTaskOutputProcessor.typeAttr, type).forEach { output = it.processOutput(task, output).output }
  process.inputStream.bufferedReader().forEachLine { line -> println(line); output.lineObservers.forEach { it(line) } }
  return process.waitFor()
}
