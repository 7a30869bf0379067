/*
 * A replaceable step that makes a directory's entry changes durable.
 */
package link.roadio.riff.storage.publish

import java.nio.file.Path

fun interface DirectorySync {
    fun sync(directory: Path)
}
