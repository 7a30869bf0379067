/*
 * Holds a portable volume id with its application directory and display name.
 */
package link.roadio.riff.storage.root

import java.io.File

data class PortableDataRoot(
    val volumeId: String,
    val applicationDirectory: File,
    val displayName: String,
)
