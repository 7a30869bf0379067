/*
 * Turns a nullable SAF cursor into one known to be complete, throwing IOException when it is null,
 * still loading, or carries an error.
 */
package link.roadio.riff.indexer.android.cuetree

import android.database.Cursor
import android.provider.DocumentsContract

import java.io.IOException

internal fun Cursor?.requireCompleteSafListing(): Cursor {
    val cursor = this ?: throw IOException("SAF returned no directory listing")
    val extras = cursor.extras
    if (extras.getBoolean(DocumentsContract.EXTRA_LOADING, false) || extras.containsKey(DocumentsContract.EXTRA_ERROR)) {
        throw IOException("SAF directory listing is incomplete")
    }
    return cursor
}
