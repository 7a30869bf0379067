/*
 * Produces content by pushing buffers into a sink in order.
 */
package link.roadio.riff.storage.publish

import java.io.IOException

fun interface ContentWriter {
    @Throws(IOException::class)
    fun writeTo(sink: ContentSink)
}
