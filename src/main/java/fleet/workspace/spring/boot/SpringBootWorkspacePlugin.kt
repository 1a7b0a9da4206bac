/*
 * Registers the Spring Boot workspace contributions when the plugin loads. These are a launcher,
 * two run task preprocessors, debug support and an output processor. Each is created as a new
 * entity tagged with SpringBootRunTask.TYPE, tying it to Spring Boot run tasks.
 */
package fleet.workspace.spring.boot

import fleet.common.run.api.DebugSupportEntity
import fleet.java.workspace.BuildJpsDependenciesPreprocessor
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.spring.boot.protocol.SpringBootRunTask
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor

class SpringBootWorkspacePlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  /**
   * The key is the companion object, so every instance of this plugin shares one key.
   */
  override val key: Plugin.Key<Unit> = SpringBootWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    new(SpringBootLauncher) {
      it.set(RunTaskLauncher.typeAttr, SpringBootRunTask.TYPE)
    }

    new(SpringBootRunPreprocessor) {
      it.set(RunTaskPreprocessor.typeAttr, SpringBootRunTask.TYPE)
      // Both preprocessors get the same order value 2, so this value alone does not rank one
      // before the other.
      it.set(RunTaskPreprocessor.orderAttr, 2)
    }

    new(BuildJpsDependenciesPreprocessor) {
      it.set(RunTaskPreprocessor.typeAttr, SpringBootRunTask.TYPE)
      it.set(RunTaskPreprocessor.orderAttr, 2)
    }

    new(DebugSupportEntity) {
      it.set(DebugSupportEntity.typeAttr, SpringBootRunTask.TYPE)
    }

    new(SpringBootOutputProcessor) {
      it.set(RunTaskOutputProcessor.typeAttr, SpringBootRunTask.TYPE)
    }
  }
}
