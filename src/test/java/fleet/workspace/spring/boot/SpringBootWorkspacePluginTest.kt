/*
 * Tests the Spring Boot workspace plugin. One test runs FakeApplication in a separate JVM through
 * the run pipeline and checks the flags it got and the port forwarded. The other checks that
 * settings come from the backend serving the project root that is not ignored. The plugin is
 * loaded once, in the companion's init, before either test runs.
 */
package fleet.workspace.spring.boot

import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.fs.ProjectRoot
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.Service
import fleet.common.topology.services
import fleet.java.workspace.buildJavaAgentDebugArgument
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.network.common.api.forwardedPorts
import fleet.protocol.run.RunTask
import fleet.spring.boot.protocol.SpringBootApi
import fleet.spring.boot.protocol.SpringBootRunTask
import fleet.spring.boot.protocol.SpringBootRunTask.OverriddenProperty
import fleet.workspace.run.api.run
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals

// Stands in for the application
object FakeApplication {
  /**
   * JvmStatic makes main a real static method, so the object's class name can serve as the JVM
   * main class.
   */
  @JvmStatic
  fun main(args: Array<String>) {
    // Prints each JVM argument on its own line, so the test can read back the flags the launcher
    // passed.
    ManagementFactory.getRuntimeMXBean().inputArguments.forEach(::println)
    // A startup line in Spring Boot's format, naming port 8123, the one port the test later
    // expects in forwardedPorts.
    println("Tomcat started on port(s): 8123 (http) with context path ''")
  }
}

class SpringBootWorkspacePluginTest {
  companion object {
    init {
      SpringBootWorkspacePlugin().loadPlugin()
    }
  }

  /**
   * java.class.path is this test JVM's own classpath, so the launched JVM can load
   * FakeApplication.
   */
  private val task = SpringBootRunTask(FakeApplication::class.java.name, System.getProperty("java.class.path"))

  @Test
  fun `run starts the JVM with the settings and the debug agent once and forwards the port`() {
    val runTask = task.copy(
      options = listOf("-Xmx64m", "-Dspring.profiles.active=base"),
      activeProfiles = listOf("dev"),
      overriddenProperties = listOf(OverriddenProperty("server.port", "8123"), OverriddenProperty("flag", ""), OverriddenProperty("off", "x", false)),
      debugMode = true,
      enableLaunchOptimization = true,
    )
    // Binding port 0 yields a free port from the OS; the socket is closed at once so the child
    // JVM's agent can bind it.
    val port = ServerSocket(0).use { it.localPort }
    val buffer = ByteArrayOutputStream()
    // run() echoes each child line with println, so stdout is swapped for a buffer and the old
    // stream kept to restore.
    val stdout = System.out.also { System.setOut(PrintStream(buffer)) }
    // The debugPort property carries the free port that reappears in the expected agent argument.
    val exitCode = runBlocking { RunTask(SpringBootRunTask.TYPE, Json.encodeToJsonElement(runTask), mapOf("debugPort" to "$port")).run() }
    System.setOut(stdout)
    assertEquals(0, exitCode)
    // Expected order: the enabled overrides (the disabled "off" is dropped), -Ddebug, two
    // launch-optimisation flags, the active profile, ANSI output, then the profile from options
    // merged as dev,base, the agent once, and last -Xmx64m.
    assertEquals(listOf("-Dserver.port=8123", "-Dflag", "-Ddebug", "-XX:TieredStopAtLevel=1", "-Xverify:none", "-Dspring.profiles.active=dev",
                        "-Dspring.output.ansi.enabled=always", "-Dspring.profiles.active=dev,base", buildJavaAgentDebugArgument(port), "-Xmx64m"),
                 buffer.toString().lines().filter { it.startsWith("-") })
    // Only 8123 is forwarded, not the debug port.
    assertEquals(setOf(8123), forwardedPorts)
  }

  @Test
  fun `backend applies the settings for the root that is not ignored`() {
    // The fake backend returns the project root id as the options, so the result shows which root
    // was chosen.
    val backend = object : SpringBootApi {
      override suspend fun applySpringBootSettings(projectRootId: ProjectRootId, runTask: SpringBootRunTask) = runTask.copy(options = listOf(projectRootId.id))
    }
    // withIndex gives eids 0 and -1, for an Ignored and a Ready root whose ids are the status
    // names, both with provider "ide".
    for ((eid, status) in listOf(ProjectRootStatus.Ignored, ProjectRootStatus.Ready).withIndex()) {
      SharedProjectRootStatusEntity(-eid, ProjectRoot(ProjectRootId("$status")), status).set(SharedProjectRootStatusEntity.providerAttr, "ide")
    }
    // Registered under provider "ide", matching the roots' providerAttr.
    services[SpringBootApi] = listOf(Service("ide", backend))
    val answer = runBlocking { applySpringBootSettingsByBackend(task) }
    // services is global, so it is cleared to keep this registration out of other tests.
    services.clear()
    // Only the Ready root's id comes back; answer is nullable.
    assertEquals(listOf("Ready"), answer?.options)
  }
}
