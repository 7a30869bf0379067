/*
 * Gives the storage and configuration tests a document tree to read. Each call registers the
 * provider afresh, creates the folder and returns the granted tree URI.
 */
package link.roadio.riff.storage

import android.Manifest
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import com.android.externalstorage.ExternalStorageProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Serves external storage through the document provider stand-in and grants the app the tree at [path]. */
internal fun grantedTree(path: String): Uri {
    // Guarded by MANAGE_DOCUMENTS and allowed to grant URI permissions, so the app can hold a
    // grant on its trees.
    Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ProviderInfo().apply {
        authority = ExternalStorageProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
    })
    File(Environment.getExternalStorageDirectory(), path).mkdirs()
    // The tree's document id is primary: followed by the relative path, for example primary:Music.
    return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:$path").also {
        RuntimeEnvironment.getApplication().contentResolver.takePersistableUriPermission(
            it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
    }
}
