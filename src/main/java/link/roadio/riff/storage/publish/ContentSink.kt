/*
 * Writers push ordered buffers here, and the publisher writes each one to the temporary data file.
 */
package link.roadio.riff.storage.publish

import java.io.IOException
import java.nio.ByteBuffer

/** Destination that receives ordered source bytes. Implementations must consume [source] fully. */
interface ContentSink {
    @Throws(IOException::class)
    fun write(source: ByteBuffer)
}
