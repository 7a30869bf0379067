/*
 * Resolves cover art for a playback source. PlayerMediaUriResolver maps the source to a media
 * document and its parent folder. The picture embedded in the audio file is tried first, and only
 * when that yields nothing are image files in the same folder listed and decoded. Both paths
 * downsample so that each side is at most MAX_DIMENSION. The result's retryable flag
 * separates reads that failed, which may succeed on retry, from sources that have no art.
 */
package link.roadio.riff.player.artwork

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.util.Log
import java.io.IOException
import kotlin.io.use
import link.roadio.riff.player.playback.PlayerMediaUriResolver
import link.roadio.riff.ui.ArtworkUiState
import link.roadio.riff.ui.PlaybackSourceRef

class PlayerArtworkResolver(
    private val resolver: ContentResolver,
    private val treeUriForRoot: (Long) -> String?,
) {
    private val sourceResolver = PlayerMediaUriResolver(resolver, treeUriForRoot)

    fun resolve(source: PlaybackSourceRef?, cancellation: CancellationSignal): ArtworkUiState =
        resolveResult(source, cancellation).artwork

    internal fun resolveResult(
        source: PlaybackSourceRef?,
        cancellation: CancellationSignal,
    ): ArtworkResolution {
        // A missing source, or one with no segments, yields default artwork that keeps the binding
        // id when there is one, and it is not marked transient.
        if (source == null || source.segments.isEmpty()) return ArtworkResolution(ArtworkUiState(source?.bindingId))
        // Any exception in this block falls to getOrElse and produces default artwork marked
        // transient, including cancellation and a location that cannot be resolved.
        return runCatching {
            cancellation.throwIfCanceled()
            val location = sourceResolver.resolveLocation(source, cancellation)
                ?: throw IOException("Source is not uniquely available")
            // A failed embedded read is kept instead of thrown, so the folder images can still be
            // tried; a failure and an absent picture both lead to the directory scan.
            val embedded = runCatching { readEmbedded(location.media, cancellation) }
            cancellation.throwIfCanceled()
            val directory = if (embedded.getOrNull() == null) {
                readDirectoryImages(location.tree, location.parent, cancellation)
            } else {
                emptyList()
            }
            val chosen = chooseArtwork(embedded.getOrNull(), directory)
            val artwork = ArtworkUiState(source.bindingId, chosen.value, chosen.origin)
            // The binding id is logged as unsigned hex, so a negative id prints without a minus
            // sign.
            Log.i(
                LOG_TAG,
                "artwork_resolved origin=${artwork.origin} binding_id=${source.bindingId.toULong().toString(16)}",
            )
            // A result counts as transient only when the embedded read failed and nothing was
            // chosen; a clean read that found no art anywhere is final.
            ArtworkResolution(
                artwork,
                retryable = chosen.value == null && embedded.isFailure,
            )
        }.getOrElse { error ->
            Log.w(LOG_TAG, "artwork_default error=${error.javaClass.simpleName}")
            ArtworkResolution(ArtworkUiState(source.bindingId), retryable = true)
        }
    }

    /**
     * This throws when the provider returns no descriptor, and the finally block releases the
     * retriever even when setDataSource fails.
     */
    private fun readEmbedded(media: Uri, cancellation: CancellationSignal): Bitmap? =
        requireNotNull(resolver.openFileDescriptor(media, "r", cancellation)).use { descriptor ->
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(descriptor.fileDescriptor)
                retriever.embeddedPicture?.let(::decodeSampled)
            } finally {
                retriever.release()
            }
        }

    private fun readDirectoryImages(tree: Uri, directory: Uri, cancellation: CancellationSignal): List<Bitmap> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree,
            DocumentsContract.getDocumentId(directory),
        )
        val images = buildList {
            resolver.query(children, IDENTITY_PROJECTION, null, null, null, cancellation).use { cursor ->
                requireNotNull(cursor) { "Document provider returned a null cursor" }
                // A listing that is still loading would be incomplete, so it is raised as an error
                // and the resolution becomes transient rather than artless.
                if (cursor.extras.getBoolean(DocumentsContract.EXTRA_LOADING)) throw IOException("Document listing is still loading")
                val id = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val mime = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
                while (cursor.moveToNext()) {
                    if (cursor.getString(mime).startsWith(IMAGE_MIME_PREFIX)) {
                        add(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(id)))
                    }
                }
            }
        }
        return buildList {
            for (document in images) {
                cancellation.throwIfCanceled()
                decodeDocument(document, cancellation)?.let(::add)
                // Decoding stops once two images are held. Files that fail to decode return null
                // and are skipped, so more than two files may be opened.
                if (size > 1) break
            }
        }
    }

    private fun decodeDocument(uri: Uri, cancellation: CancellationSignal): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        requireNotNull(resolver.openFileDescriptor(uri, "r", cancellation)).use { descriptor ->
            BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, bounds)
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
        }
        // The file is opened a second time because the bounds pass has already read from the first
        // descriptor.
        return requireNotNull(resolver.openFileDescriptor(uri, "r", cancellation)).use { descriptor ->
            BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
        }
    }

    private fun decodeSampled(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /**
     * The factor doubles until both sides fit within MAX_DIMENSION. For example, 5000x3000 tries
     * 1, then 2 (2500 is still too wide), then settles on 4 (1250x750). Failed bounds of -1 give
     * 1.
     */
    private fun sampleSize(width: Int, height: Int): Int {
        var value = 1
        while (width / value > MAX_DIMENSION || height / value > MAX_DIMENSION) {
            value *= 2
        }
        return value
    }

    private companion object {
        const val MAX_DIMENSION = 2048
        const val LOG_TAG = "RiffArtwork"
        const val IMAGE_MIME_PREFIX = "image/"
        val IDENTITY_PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
    }
}
