package link.roadio.riff.indexer.android

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowParcelFileDescriptor

/** Robolectric hands the five-argument query to DocumentsProvider's final, unsupported form; a device goes through the Bundle form. */
@Implements(ContentResolver::class)
class SignalQueryContentResolver : ShadowContentResolver() {
    @RealObject private lateinit var resolver: ContentResolver

    @Implementation
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        resolver.query(uri, projection, selection, selectionArgs, sortOrder, null)
}

/** Robolectric's dup of a bare descriptor has no file behind it; reopen the same open file as a device's dup shares it. */
@Suppress("ACCIDENTAL_OVERRIDE")
@Implements(ParcelFileDescriptor::class)
class ProcDupParcelFileDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        @JvmStatic
        @Implementation
        fun dup(descriptor: FileDescriptor): ParcelFileDescriptor {
            val fd = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(descriptor)
            return ParcelFileDescriptor.open(File("/proc/self/fd/$fd"), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }
}
