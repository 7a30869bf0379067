/*
 * Gives a granted document tree a stable identity, kept in the hidden marker document .riff-root
 * at the top of the tree. resolve reads the marker; when there is none and publish is allowed, it
 * writes a new random identity there. A root that lists as empty gets no marker but
 * SafEmptyRootUnverifiedException, because a platform listing bug can hide an existing marker, and
 * publishing then would give the tree a second identity.
 */
package link.roadio.riff.storage.saf

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import java.util.UUID
import link.roadio.riff.indexer.android.cuetree.SafEmptyRootUnverifiedException
import link.roadio.riff.indexer.android.cuetree.requireCompleteSafListing

class SourceRootMarker(private val resolver: ContentResolver) {
    /** The tree's identity, or null when it has no marker and publish is false. */
    @Throws(IOException::class)
    fun resolve(tree: Uri, publish: Boolean): String? {
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        val children = resolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_DOCUMENT_ID),
            null,
            null,
            null,
            null,
        ).use { raw ->
            val cursor = raw.requireCompleteSafListing()
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }
        children[MARKER]?.let { return read(DocumentsContract.buildDocumentUriUsingTree(tree, it)) }
        if (!publish) return null
        if (children.isEmpty()) throw SafEmptyRootUnverifiedException()
        val root = DocumentsContract.buildDocumentUriUsingTree(tree, rootId)
        val identity = UUID.randomUUID().toString()
        val marker = DocumentsContract.createDocument(resolver, root, "application/octet-stream", MARKER)
            ?: throw IOException("SAF root marker could not be created")
        (resolver.openOutputStream(marker, "w") ?: throw IOException("SAF root marker could not be opened"))
            .use { it.write(identity.toByteArray(Charsets.UTF_8)) }
        return identity
    }

    private fun read(marker: Uri): String? =
        (resolver.openInputStream(marker) ?: throw IOException("SAF root marker could not be opened"))
            .use { it.readBytes() }.toString(Charsets.UTF_8).trim().takeIf(String::isNotEmpty)

    private companion object {
        const val MARKER = ".riff-root"
    }
}
