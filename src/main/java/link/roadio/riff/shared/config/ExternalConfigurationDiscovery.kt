/*
 * Finds the user's configuration files outside the app: a ui_config.json at the top of each
 * document tree the user granted for reading. Trees are visited in URI order, so the texts come
 * back in the same order on every run and a later tree's text is merged over an earlier one's.
 * A tree without the file adds nothing; a file that cannot be read or is not UTF-8 throws
 * IOException.
 */
package link.roadio.riff.shared.config

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import java.nio.ByteBuffer
import link.roadio.riff.indexer.android.cuetree.requireCompleteSafListing
import link.roadio.riff.ui.UiConfig

internal class ExternalConfigurationDiscovery(private val resolver: ContentResolver) {
    fun readAll(): Iterable<String> =
        resolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri }
            .distinct()
            .sortedBy(Uri::toString)
            .mapNotNull(::find)
            .map(::read)

    private fun find(tree: Uri): Uri? {
        val root = DocumentsContract.getTreeDocumentId(tree)
        return resolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, root),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_DOCUMENT_ID),
            null,
            null,
            null,
            null,
        ).use { raw ->
            val cursor = raw.requireCompleteSafListing()
            while (cursor.moveToNext()) {
                if (cursor.getString(0) == UiConfig.OVERRIDE_FILE_NAME) return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(1))
            }
            null
        }
    }

    private fun read(document: Uri): String =
        (resolver.openInputStream(document) ?: throw IOException("Configuration file could not be opened")).use { input ->
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(input.readBytes())).toString()
        }
}
