/*
 * Builds the JVM command line for a Spring Boot run task and parses startup output for the server
 * port. When a SpringBootApi service exists and its provider has a project root that is not
 * Ignored, the launcher uses the options that service returns. Otherwise it builds them locally
 * from overridden properties, debug and optimization flags, active profiles and ANSI output. The
 * task's own options, with active profiles merged, follow these, then classpath options and the
 * main class. The output processor calls getServerPort on each stdout line.
 */
package fleet.workspace.spring.boot

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.api.configuration
import fleet.common.topology.Service
import fleet.common.topology.all
import fleet.java.common.addToCp
import fleet.protocol.run.RunTask
import fleet.spring.boot.protocol.SpringBootApi
import fleet.spring.boot.protocol.SpringBootRunTask
import fleet.workspace.run.api.RunTaskLauncher
import java.io.File

private const val DEBUG_PARAMETER = "-Ddebug"
private const val TIERED_STOP_AT_LEVEL_1_PARAMETER = "-XX:TieredStopAtLevel=1"
private const val NO_VERIFY_PARAMETER = "-noverify"

private const val ACTIVE_PROFILES_PARAMETER = "-Dspring.profiles.active"
private const val OUTPUT_ANSI_ENABLED_PARAMETER = "-Dspring.output.ansi.enabled=always"

internal data class SpringBootLauncher(override val eid: EID) : RunTaskLauncher {
  companion object : EntityType<SpringBootLauncher>(SpringBootLauncher::class, ::SpringBootLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): ProcessBuilder {
    val task = runTask.configuration<SpringBootRunTask>()
    /**
     * The backend result wins; the local conversion runs only when there is no service or no
     * non-ignored project root.
     */
    val settingsOptions = (applySpringBootSettingsByBackend(task) ?: applySpringBootSettings(task)).options
    /**
     * Settings options come first and the task's own options follow, so the final options list
     * holds both.
     */
    val options = task.copy(options = settingsOptions + task.withActiveProfilesOptionMerged().options)
    /**
     * The classpath helper below leaves the task unchanged when the classpath is blank.
     */
    val command = listOf("java") + addToCp(options, task.classpath, FileAddress(task.workingDir), task.useModulePath).options + task.mainClass
    return ProcessBuilder(command).directory(File(task.workingDir))
  }
}

private fun getProjectRootId(service: Service<SpringBootApi>): ProjectRootId? {
  // Takes the first status entity for this provider that is not Ignored; returns null when there
  // is none or it has no root.
  return entities(SharedProjectRootStatusEntity.providerAttr, service.provider)
    .find { it.status !is ProjectRootStatus.Ignored }
    ?.root?.id
}

internal suspend fun applySpringBootSettingsByBackend(runTask: SpringBootRunTask): SpringBootRunTask? {
  val service = all(SpringBootApi).firstOrNull() ?: return null
  val projectRootId = getProjectRootId(service) ?: return null
  return service.api.applySpringBootSettings(projectRootId, runTask)
}

internal fun applySpringBootSettings(runTask: SpringBootRunTask): SpringBootRunTask {
  val newOptions = arrayListOf<String>()
  for (parameter in runTask.overriddenProperties) {
    // Disabled properties add nothing. An empty value gives a bare flag such as "-Dfoo", otherwise
    // "-Dfoo=bar".
    if (!parameter.enabled)
      continue
    val parameterValue = parameter.value
    if (parameterValue.isEmpty()) {
      newOptions += "-D" + parameter.name
    }
    else {
      newOptions += "-D" + parameter.name + "=" + parameterValue
    }
  }
  if (runTask.debugMode) {
    newOptions += DEBUG_PARAMETER
  }
  if (runTask.enableLaunchOptimization) {
    newOptions.add(TIERED_STOP_AT_LEVEL_1_PARAMETER)
    newOptions.add(NO_VERIFY_PARAMETER)
  }
  runTask.activeProfilesOption()?.let(newOptions::add)
  newOptions += OUTPUT_ANSI_ENABLED_PARAMETER
  // Replaces the task's options rather than adding to them; launch appends the originals itself.
  return runTask.copy(options = newOptions)
}

internal fun SpringBootRunTask.withActiveProfilesOptionMerged(): SpringBootRunTask {
  val activeProfilesParameterOption = activeProfilesOption() ?: return this
  // Only the first option with the prefix is merged. For example, profiles ["dev","test"] and
  // existing "-Dspring.profiles.active=prod" give "-Dspring.profiles.active=dev, test,prod", which
  // moves to the front of the list.
  val existingOption = options.firstOrNull { it.startsWith(ACTIVE_PROFILES_PARAMETER) }
  if (existingOption != null) {
    val value = existingOption.substringAfter("=")
    val mergedOption = activeProfilesParameterOption + if (value.isNotBlank()) ",${value}" else ""
    return copy(options = listOf(mergedOption) + (options.minus(existingOption)))
  }
  return copy(options = options + activeProfilesParameterOption)
}

private fun SpringBootRunTask.activeProfilesOption(): String? {
  if (activeProfiles.isEmpty()) return null
  // joinToString uses ", " as its separator, so ["dev","test"] becomes "dev, test".
  val activeProfiles = activeProfiles.joinToString()
  return activeProfiles.takeIf(String::isNotBlank)?.let { ACTIVE_PROFILES_PARAMETER + "=" + it }
}

internal suspend fun addToCp(
  runTask: SpringBootRunTask,
  classpath: String,
  workingDir: FileAddress,
  useModulePath: Boolean,
): SpringBootRunTask {
  if (classpath.isBlank()) {
    return runTask
  }
  return runTask.copy(
    options = runTask.options.addToCp(
      classpath,
      workingDir,
      useModulePath,
    )
  )
}

// Extracts the port number from a server startup line such as "... started on port(s): 8080 (http) ..."
internal fun getServerPort(line: String): Int? {
  val message = " started on port"
  val index = line.indexOf(message)
  if (index < 0)
    return null
  // Trace for "Tomcat started on port(s): 8080 (http)": the text after the marker is "(s): 8080
  // (http)". Dropping "(s)" and the leading ':' and spaces leaves "8080 (http)", and the text up
  // to the first space is "8080".
  var port = line.substring(index + message.length)
  if (port.startsWith("(s)"))
    port = port.substring(3)
  port = port.trimStart(':')
  port = port.trimStart()
  val endIndex = port.indexOf(' ')
  // A port at the very end of the line, with no trailing space, gives null.
  if (endIndex < 0)
    return null
  port = port.substring(0, endIndex)
  return port.toIntOrNull()
}
