/*
 * Opens media through a factory-made source, falling back across bindings when one fails to open.
 * The resolve callback turns the request, plus the ids of bindings that already failed, into a
 * concrete spec, and each id that failed is excluded on the next try. A handle from beginRead is
 * held from a successful open until close.
 */
package link.roadio.riff.player.playback

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

class BindingFallbackDataSource(
    private val factory: DataSource.Factory,
    private val beginRead: () -> AutoCloseable? = { null },
    private val resolve: (DataSpec, Set<Long>) -> BindingDataSpec
) : DataSource {
    private val listeners = mutableListOf<TransferListener>()
    private var active: DataSource? = null
    // Held only between a successful open and close.
    private var sourceRead: AutoCloseable? = null

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
        active?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // Open may not be called again until close has cleared the active source.
        check(active == null)
        val read = beginRead()
        return try {
            openBinding(dataSpec).also { sourceRead = read }
        } catch (error: Throwable) {
            // A failed open releases the read handle at once, since close may never follow.
            read?.close()
            throw error
        }
    }

    // Tries resolved bindings in turn, excluding each one that failed to open.
    private fun openBinding(dataSpec: DataSpec): Long {
        val failed = mutableSetOf<Long>()
        var lastFailure: IOException? = null
        // Thread interruption ends the retry loop with a cancellation error.
        while (!Thread.currentThread().isInterrupted) {
            val binding = try {
                resolve(dataSpec, failed)
            } catch (error: IOException) {
                lastFailure?.let(error::addSuppressed)
                throw error
            }
            val bindingId = binding.bindingId
            // A resolver that hands back an excluded id would otherwise loop forever.
            if (bindingId != null && bindingId in failed) {
                throw IOException(
                    "Source resolver repeated an exhausted binding",
                    lastFailure
                )
            }
            val source = factory.createDataSource()
            // Listeners registered earlier are copied onto each freshly created source.
            listeners.forEach(source::addTransferListener)
            try {
                val length = source.open(binding.dataSpec)
                // The callback runs only after the underlying open succeeds.
                binding.opened()
                active = source
                return length
            } catch (error: IOException) {
                runCatching(source::close)
                // A binding without an id cannot be excluded, so its failure is rethrown instead
                // of retried.
                val failedId = binding.bindingId ?: throw error
                failed += failedId
                lastFailure = error
            } catch (error: Throwable) {
                runCatching(source::close)
                throw error
            }
        }
        throw IOException("Source opening cancelled", lastFailure)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return checkNotNull(active).read(buffer, offset, length)
    }

    override fun getUri(): Uri? = active?.uri

    override fun getResponseHeaders(): Map<String, List<String>> {
        return active?.responseHeaders ?: emptyMap()
    }

    override fun close() {
        val source = active
        // Cleared first so a later read fails fast even if closing throws.
        active = null
        try {
            source?.close()
        } finally {
            // Runs even when closing the source throws, so the read handle is always released.
            sourceRead?.close()
            sourceRead = null
        }
    }
}
