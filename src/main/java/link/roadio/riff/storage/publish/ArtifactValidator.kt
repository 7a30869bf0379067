/*
 * Inspects published data through an open channel and its byte length.
 */
package link.roadio.riff.storage.publish

import java.nio.channels.FileChannel

fun interface ArtifactValidator {
    fun validate(channel: FileChannel, length: Long)
}
