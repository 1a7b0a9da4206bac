// Stand-in for Fleet's plug-in kernel.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope : CoroutineScope by CoroutineScope(SupervisorJob())

class ContributionScope {
  fun <E : Entity> new(type: EntityType<E>, init: (E) -> Unit) = type.new().also(init)
}

private val pluginScopes = mutableMapOf<Plugin.Key<*>, PluginScope>()

fun findPluginScope(key: Plugin.Key<*>) = pluginScopes.getValue(key)

fun Plugin<*>.loadPlugin() = ContributionScope().load(PluginScope().also { pluginScopes[key] = it })
