package link.roadio.riff.storage

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** Robolectric's Linux opens no directory; the app opens them read-only to fsync their entries. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DirectoryOpeningLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
