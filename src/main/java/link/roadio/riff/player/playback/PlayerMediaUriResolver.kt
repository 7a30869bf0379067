/*
 * Finds the document URI for a playback source inside a storage-access-framework tree. The search
 * starts at the tree's root document for the source's root binding, then walks the path segments
 * one level at a time. At each level exactly one child must match the segment's display name and,
 * when one is given, its MIME type. resolveLocation returns the tree, the matched file's parent
 * and the file itself. resolve keeps only the file.
 */
package link.roadio.riff.player.playback

import android.content.ContentResolver
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import java.io.IOException
import link.roadio.riff.ui.PlaybackSourceRef

/**
 * Resolves path-independent SAF source refs to document URIs.
 */
class PlayerMediaUriResolver(
    private val contentResolver: ContentResolver,
    private val treeUriForRoot: (rootBindingId: Long) -> String?,
) {
    @Throws(IOException::class)
    fun resolve(
        source: PlaybackSourceRef,
        cancellation: CancellationSignal,
    ): Uri? = resolveLocation(source, cancellation)?.media

    @Throws(IOException::class)
    fun resolveLocation(
        source: PlaybackSourceRef,
        cancellation: CancellationSignal,
    ): Location? {
        // A source with no segments names no file, so it resolves to null.
        if (source.segments.isEmpty()) return null
        cancellation.throwIfCanceled()
        // A root binding with no stored tree URI gives null rather than an error.
        val treeUri = treeUriForRoot(source.rootBindingId)?.let { Uri.parse(it) } ?: return null
        var parent = DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri),
        )

        // Each step has to find a unique child. For a one-segment path, the returned parent is the
        // tree's root document.
        source.segments.forEachIndexed { index, segment ->
            val child = uniqueChild(
                treeUri = treeUri,
                parentDocumentUri = parent,
                displayName = segment.displayName,
                mimeType = segment.mimeType,
                cancellationSignal = cancellation,
            ) ?: return null
            // The parent kept in Location is the folder holding the media, so callers get both
            // without a second walk.
            if (index == source.segments.lastIndex) return Location(treeUri, parent, child)
            parent = child
        }
        return null
    }

    data class Location(
        val tree: Uri,
        val parent: Uri,
        val media: Uri,
    )

    // Returns null when no child or more than one child matches.
    @Throws(IOException::class)
    private fun uniqueChild(
        treeUri: Uri,
        parentDocumentUri: Uri,
        displayName: String,
        mimeType: String,
        cancellationSignal: CancellationSignal,
    ): Uri? {
        val parentId = DocumentsContract.getDocumentId(parentDocumentUri)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        contentResolver.query(
            childrenUri,
            IDENTITY_PROJECTION,
            null,
            null,
            null,
            cancellationSignal,
        ).use { queried ->
            val cursor = requireNotNull(queried) { "Document provider returned a null cursor" }
            // A provider still loading may return a partial listing. That listing could hide the
            // file or make a name look unique, so it raises IOException instead of a null result.
            if (cursor.extras.getBoolean(DocumentsContract.EXTRA_LOADING)) {
                throw IOException("Document listing is still loading")
            }
            val documentIdIndex = cursor.getColumnIndexOrThrow(android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val displayNameIndex = cursor.getColumnIndexOrThrow(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeTypeIndex = cursor.getColumnIndexOrThrow(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE)
            var match: Uri? = null
            while (cursor.moveToNext()) {
                cancellationSignal.throwIfCanceled()
                if (cursor.getString(displayNameIndex) != displayName) continue
                // An empty segment MIME type matches any child type.
                if (mimeType.isNotEmpty() && cursor.getString(mimeTypeIndex) != mimeType) continue
                // A second match with the same name and type makes the path ambiguous. The whole
                // lookup then gives null rather than picking one.
                if (match != null) return null
                match = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri,
                    cursor.getString(documentIdIndex),
                )
            }
            return match
        }
    }

    private companion object {
        /**
         * Only the id, name and type columns are requested, since matching and URI building use
         * nothing else.
         */
        val IDENTITY_PROJECTION = arrayOf(
            android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
    }
}
