// Stand-in for Fleet's fleet.api.
package fleet.api

data class FileAddress(val path: String)

data class ProjectRootId(val id: String)

sealed interface ProjectRootStatus {
  data object Ready : ProjectRootStatus
  data object Ignored : ProjectRootStatus
}
