/*
 * Input exposing optional duration and channel count, which opens access-unit cursors from an
 * optional source time.
 */
package link.roadio.cuegrain.identity

import java.io.IOException

interface MediaIdV32AccessUnitInput : MediaIdV32Input {
    val durationUs: Long?
    val channelCount: Int?
    @Throws(IOException::class)
    fun openCursor(sourceTimeUs: Long? = null): MediaIdV32AccessUnitCursor
}
