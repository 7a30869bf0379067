/*
 * A SAF document opened for reading: the asset descriptor the provider handed out, read through
 * its channel from the descriptor's start offset. Reads outside the document fail, and close
 * releases the stream, the channel and the descriptor.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.res.AssetFileDescriptor
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

internal class AndroidSafOpenMedia(
    private val handle: AndroidSafProvider.Handle,
    override val length: Long,
    private val assetFd: AssetFileDescriptor,
    private val startOffset: Long,
    private val channel: FileChannel,
    private val stream: FileInputStream,
) : AndroidDescriptorMedia {
    override val id: String = handle.document.toString()
    override val displayName: String get() = handle.displayName ?: super.displayName
    override val descriptor: FileDescriptor get() = assetFd.fileDescriptor
    override val offset: Long get() = startOffset

    override fun read(offset: Long, count: Int): ByteArray {
        if (offset < 0L || count < 0 || offset > length || count > length - offset) {
            throw IOException("Read outside input")
        }
        val bytes = ByteArray(count)
        val buffer = ByteBuffer.wrap(bytes)
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, startOffset + offset + buffer.position()) <= 0) throw IOException("Short read")
        }
        return bytes
    }

    override fun close() {
        try {
            stream.close()
            channel.close()
        } finally {
            assetFd.close()
        }
    }
}
