/*
 * Holds both published paths with the length and checksum that were verified on re-read.
 */
package link.roadio.riff.storage.publish

import java.nio.file.Path

data class PublishedArtifact(
    val dataPath: Path,
    val sidecarPath: Path,
    val length: Long,
    val checksum: Long,
)
