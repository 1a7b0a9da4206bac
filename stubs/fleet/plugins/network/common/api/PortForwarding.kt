// Stand-in for Fleet's port forwarding, on this machine.
package fleet.plugins.network.common.api

import fleet.workspace.run.api.RunNodeEntity

val forwardedPorts = mutableSetOf<Int>()

fun RunNodeEntity.ensurePortForwarding(port: Int) {
  if (forwardedPorts.add(port)) println("Port $port forwarded")
}
