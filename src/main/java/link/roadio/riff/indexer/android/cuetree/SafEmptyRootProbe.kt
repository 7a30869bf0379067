/*
 * Checks whether a storage-framework tree root lists as empty even though it holds a document.
 * isListingBugActive creates a temporary file under the root, opens it for reading and closes it
 * again. It then queries the root's children by document ID and returns true when no row comes
 * back. The file is deleted in every case.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import link.roadio.riff.userstate.android.RuntimeIds

internal class SafEmptyRootProbe(private val resolver: ContentResolver) {
    // Creates a throwaway document under the root; an empty child listing afterwards means the platform lies.
    @Throws(IOException::class)
    fun isListingBugActive(tree: Uri, root: Uri): Boolean {
        // The name embeds a RuntimeIds reference derived from the tree and root URIs.
        val name = "riff-saf-probe-${
            RuntimeIds.reference(
                domain = "saf-listing-probe",
                fields = listOf(tree.toString(), root.toString()),
            )
        }.tmp"
        val created = DocumentsContract.createDocument(resolver, root, "application/octet-stream", name)
            ?: throw IOException("SAF diagnostic creation returned no document")
        // Opening the new document must succeed; a null descriptor aborts the probe, and cleanup
        // still runs.
        return try {
            (
                resolver.openFileDescriptor(created, "r")
                    ?: throw IOException("SAF diagnostic document could not be opened")
                ).use {}
            val rootId = DocumentsContract.getDocumentId(root)
            val hasEntries = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId),
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                null,
                null,
                null,
            ).use { it.requireCompleteSafListing().moveToFirst() }
            !hasEntries
        } finally {
            // A failed delete throws even when the probe succeeded, so a leftover file is never
            // silently kept.
            if (!DocumentsContract.deleteDocument(resolver, created)) {
                throw IOException("SAF diagnostic cleanup did not remove its document")
            }
        }
    }
}
