// Stand-in for Fleet's Java command line helpers.
package fleet.java.common

import fleet.api.FileAddress
import java.io.File

fun List<String>.addToCp(classpath: String, workingDir: FileAddress, useModulePath: Boolean) =
  this + (if (useModulePath) "--module-path" else "-cp") +
    classpath.split(File.pathSeparator).joinToString(File.pathSeparator) { File(workingDir.path).resolve(it).path }
