/*
 * Defines the serializable settings of a Spring Boot run task and the service interface through
 * which a backend, asked about one project root, returns adjusted settings for such a task.
 */
package fleet.spring.boot.protocol

import fleet.api.ProjectRootId
import fleet.common.topology.ServiceKey
import kotlinx.serialization.Serializable

@Serializable
data class SpringBootRunTask(
  val mainClass: String,
  val classpath: String = "",
  val workingDir: String = ".",
  val useModulePath: Boolean = false,
  val options: List<String> = emptyList(),
  val activeProfiles: List<String> = emptyList(),
  val overriddenProperties: List<OverriddenProperty> = emptyList(),
  val debugMode: Boolean = false,
  val enableLaunchOptimization: Boolean = false,
) {
  @Serializable
  data class OverriddenProperty(val name: String, val value: String, val enabled: Boolean = true)

  companion object {
    /**
     * The type a RunTask carries, which run() uses to find the entities registered for it.
     */
    const val TYPE = "spring-boot"
  }
}

interface SpringBootApi {
  companion object : ServiceKey<SpringBootApi>

  suspend fun applySpringBootSettings(projectRootId: ProjectRootId, runTask: SpringBootRunTask): SpringBootRunTask
}
