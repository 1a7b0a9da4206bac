// Stand-in for Fleet's service topology.
package fleet.common.topology

interface ServiceKey<T>

class Service<T>(val provider: String, val api: T)

val services = mutableMapOf<ServiceKey<*>, List<Service<*>>>()

fun <T> all(key: ServiceKey<T>) = services[key].orEmpty() as List<Service<T>>
