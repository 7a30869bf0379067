/*
 * Reads the Xing/Info frame at the first MPEG Layer III frame and, when a LAME extension follows,
 * its encoder, peak amplitude and track (radio) and album (audiophile) replay gains. A gain field
 * packs name code (3 bits), originator (3 bits), sign and tenths of a dB (9 bits); the peak is a
 * fixed-point amplitude with 23 fraction bits.
 */
package link.roadio.cuegrain

internal object LameReader {
    fun read(ctx: ParseContext, audioStart: Long): Source? {
        val available = ctx.input.length - audioStart
        val frame = Cursor(ctx.read(audioStart, minOf(available, 192L).toInt()))
        val b0 = frame.u8(); val b1 = frame.u8(); frame.u8(); val b3 = frame.u8()
        if (b0 != 0xff || b1 and 0xe6 != 0xe2) return null
        val mpeg1 = b1 and 0x18 == 0x18; val mono = b3 and 0xc0 == 0xc0
        // Side information follows the header and the optional CRC.
        val side = (if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)) + if (b1 and 1 == 0) 2 else 0
        if (frame.remaining < side + 8) return null
        frame.skip(side)
        if (frame.latin(4) !in setOf("Xing", "Info")) return null
        val flags = frame.u32()
        // Frames, bytes, table of contents and quality, each present when its flag bit is set.
        val fields = listOf(1L to 4, 2L to 4, 4L to 100, 8L to 4).sumOf { (bit, size) -> if (flags and bit != 0L) size else 0 }
        if (frame.remaining < fields + 19) return null
        frame.skip(fields)
        val encoder = frame.latin(9)
        if (!encoder.startsWith("LAME") && !encoder.startsWith("Lav")) return null
        frame.skip(2)
        val peak = frame.u32()
        val gains = mutableListOf<Gain>(); val attributes = mutableMapOf("encoder" to encoder.trimEnd('\u0000', ' '))
        repeat(2) {
            val field = frame.u16()
            val scope = when (field shr 13) { 1 -> "track"; 2 -> "album"; else -> return@repeat }
            val tenths = (field and 0x1ff) * if (field and 0x200 != 0) -1 else 1
            val key = "LAME.${scope}Gain"
            gains += Gain("lame", scope, tenths / 10.0, "dB", key, field.toString())
            attributes[key + "Originator"] = ((field shr 10) and 7).toString()
        }
        if (peak != 0L) gains += Gain("lame", "track", peak / 8388608.0, "linear", "LAME.trackPeak", peak.toString())
        return Source("lame", "${ctx.input.id}#lame", ctx.input.id, gains = gains, attributes = attributes)
    }
}
