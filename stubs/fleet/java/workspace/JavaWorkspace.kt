// Stand-in for Fleet's Java workspace; there is no JPS build here.
package fleet.java.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor

val RunTask.debugPort get() = properties["debugPort"]?.toInt()

fun buildJavaAgentDebugArgument(port: Int) = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=$port"

data class BuildJpsDependenciesPreprocessor(override val eid: EID) : RunTaskPreprocessor {
  companion object : EntityType<BuildJpsDependenciesPreprocessor>(BuildJpsDependenciesPreprocessor::class, ::BuildJpsDependenciesPreprocessor, RunTaskPreprocessor)

  override suspend fun preprocess(runTask: RunTask) = runTask
}
