/*
 * Moves configuration text between processes through a pipe instead of inside the Bundle. put
 * records the byte length and the pipe's read end in the bundle, while a single background thread
 * fills the write end. read drains the read end, insists on exactly the recorded length and
 * decodes strict UTF-8. A length of -1 with no descriptor stands for null text.
 */
package link.roadio.riff.shared.config

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ConfigurationHandoff {
    private const val MAX_BYTES = 64 * 1024 * 1024
    /**
     * A single thread serializes the writes; a pipe write blocks once the pipe buffer is full, so
     * filling it on the calling thread could stall before the bundle is ever returned.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor()

    @Throws(IOException::class)
    fun validate(text: String?) {
        if (text != null && text.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            throw IOException("Configuration aggregate exceeds bound")
        }
    }

    fun put(bundle: Bundle, text: String?) {
        // The null marker is written first, so null text leaves only this marker and no
        // descriptor.
        bundle.putInt("overlayLength", -1)
        if (text == null) return
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_BYTES)
            throw IOException("Configuration aggregate exceeds bound")
        val pipe = ParcelFileDescriptor.createPipe()
        try {
            // The write end is filled in the background while the read end travels in the bundle.
            writer.execute {
                runCatching {
                    ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { it.write(bytes) }
                }.onFailure { failure ->
                    Log.w("RiffConfig", "configuration_handoff_failed", failure)
                }
            }
        } catch (failure: Exception) {
            // Closes both ends if the executor rejects the task, so no descriptor leaks.
            pipe.forEach { it.close() }
            throw failure
        }
        bundle.putInt("overlayLength", bytes.size)
        bundle.putParcelable("overlayFd", pipe[0])
    }

    fun read(bundle: Bundle): String? {
        val pipe = bundle.getParcelable<ParcelFileDescriptor>("overlayFd")
        // Defaults to -2 so a bundle missing the length counts as invalid instead of as null text.
        val length = bundle.getInt("overlayLength", -2)
        if (length == -1 && pipe == null) return null
        if (length < 0 || length > MAX_BYTES || pipe == null) {
            pipe?.close()
            throw IOException("Invalid configuration handoff")
        }
        return ParcelFileDescriptor.AutoCloseInputStream(pipe).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Written as a subtraction so the check cannot overflow: with length 10, 8 bytes
                // held and 4 just read, 8 > 6 throws. A zero-byte read is also rejected.
                if (count == 0 || output.size() > length - count) {
                    throw IOException("Invalid configuration handoff length")
                }
                output.write(buffer, 0, count)
            }
            if (output.size() != length) {
                throw IOException("Truncated configuration handoff")
            }
            // A fresh decoder reports malformed bytes as CharacterCodingException, an IOException,
            // instead of silently replacing them.
            Charsets.UTF_8.newDecoder().decode(output.toByteArray().let(ByteBuffer::wrap)).toString()
        }
    }
}
