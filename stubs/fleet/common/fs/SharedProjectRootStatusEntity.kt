// Stand-in for Fleet's shared project root status.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus

data class ProjectRoot(val id: ProjectRootId)

data class SharedProjectRootStatusEntity(override val eid: EID, val root: ProjectRoot, val status: ProjectRootStatus) : Entity {
  companion object {
    val providerAttr = Attribute<SharedProjectRootStatusEntity, String>()
  }
}
