/*
 * Flushes a directory's entries to storage by opening it read-only, calling fsync on it and
 * closing the descriptor even when fsync throws.
 */
package link.roadio.riff.storage.publish

import android.system.Os
import android.system.OsConstants
import java.nio.file.Path

object AndroidDirectorySync : DirectorySync {
    override fun sync(directory: Path) {
        val descriptor = Os.open(directory.toString(), OsConstants.O_RDONLY or OsConstants.O_CLOEXEC, 0)

        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }
}
