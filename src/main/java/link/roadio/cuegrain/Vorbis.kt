/*
 * Turns a Vorbis comment block into metadata sources. The comment reader reads the vendor string
 * and each KEY=value field. Picture fields go through picture and become artwork, and every other
 * field becomes a tag. Chapters and replay gain are then derived from those tags, and each
 * CUESHEET tag is handed to CueReader. ParseContext supplies the size limits, cancellation checks
 * and diagnostics at every step.
 */
package link.roadio.cuegrain

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Base64

object Vorbis {
    fun comments(bytes: ByteArray, ctx: ParseContext, id: String): List<Source> {
        val c = Cursor(bytes, true)
        val vendor = decodeText(c.bytes(ctx.boundedCount(c.u32(), ctx.options.limits.textBytes)), ctx)
        val count = ctx.boundedCount(c.u32())
        val tags = mutableListOf<Tag>(); val art = mutableListOf<Artwork>()
        for (i in 0 until count) {
            ctx.check()
            val field = decodeText(c.bytes(ctx.boundedCount(c.u32(), ctx.options.limits.metadataBytes)), ctx)
            // An index below 1 covers both a missing '=' (-1) and an empty name (0), and either
            // case skips the field.
            val eq = field.indexOf('='); if (eq < 1) { ctx.diagnostic("VORBIS_FIELD_INVALID", "Missing field name or equals sign", "$id/$i"); continue }
            val key = field.substring(0, eq); val value = field.substring(eq + 1)
            // Field names are limited to 0x20..0x7D, excluding '='
            if (key.any { it !in ' '..'}' || it == '=' }) ctx.diagnostic("VORBIS_KEY_INVALID", "Invalid comment field name", "$id/$i", "error")
            // A name that fails the character check is only reported; the field is still kept as a
            // tag.
            if (key.equals("METADATA_BLOCK_PICTURE", true)) {
                // Bad Base64 and a failed require inside picture both throw
                // IllegalArgumentException, so either one becomes a diagnostic.
                try { art += picture(Base64.getDecoder().decode(value), ctx, "$id/picture/$i") } catch (e: IllegalArgumentException) { ctx.diagnostic("PICTURE_INVALID", e.message ?: "Invalid picture", "$id/$i") }
            } else tags += Tag(key, value, location = "$id/$i")
        }
        // The Vorbis source always comes first, followed by one parsed source per CUESHEET tag.
        val sources = mutableListOf(Source("vorbis", id, ctx.input.id, tags, chapters(tags, ctx), artwork = art, gains = Metadata.gains(tags, ctx), attributes = mapOf("vendor" to vendor)))
        tags.filter { it.key.equals("CUESHEET", true) }.forEachIndexed { i, t ->
            sources += CueReader().parse(t.value, ctx, "$id/cue/$i", ctx.input.id)
        }
        return sources
    }
    private fun chapters(tags: List<Tag>, ctx: ParseContext): List<Entry> = buildList {
        tags.forEach { t ->
            Regex("CHAPTER([0-9]+)", RegexOption.IGNORE_CASE).matchEntire(t.key)?.let { m -> try {
                // Chapter time is HH:MM:SS[.fraction], kept as an exact rational
                val p = t.value.split(':'); require(p.size == 3); val h = p[0].toLong(); val mi = p[1].toInt(); val s = BigDecimal(p[2])
                // Limiting the scale to 0..9 keeps the denominator at most 10^9, which fits in a
                // Long.
                require(h >= 0 && mi >= 0 && mi < 60 && s >= BigDecimal.ZERO && s < BigDecimal(60)); require(s.scale() in 0..9)
                val den = BigInteger.TEN.pow(s.scale()).longValueExact()
                // For "01:02:03.5", scale 1 gives den 10 and num = (3600+120)*10 + 35 = 37235,
                // which is 3723.5 seconds.
                val num = Math.addExact(Math.multiplyExact(Math.addExact(Math.multiplyExact(h, 3600), mi * 60L), den), s.movePointRight(s.scale()).longValueExact())
                // CHAPTERnnNAME and CHAPTERnnURL tags are matched without regard to case and
                // renamed TITLE and URL.
                add(Entry(t.key, m.groupValues[1].toInt(), start = Position(ctx.input.id, MediaTime(num, den)), tags = tags.filter { it.key.equals(t.key + "NAME", true) }.map { it.copy(key = "TITLE") } + tags.filter { it.key.equals(t.key + "URL", true) }.map { it.copy(key = "URL") }))
            } catch (_: IllegalArgumentException) { ctx.diagnostic("CHAPTER_TIME_INVALID", "Invalid chapter time", t.location, "error") }
            catch (_: ArithmeticException) { ctx.diagnostic("CHAPTER_TIME_INVALID", "Chapter time overflow", t.location, "error") } }
        }
        ctx.boundedCount(size, ctx.options.limits.entries)
    }
    fun picture(bytes: ByteArray, ctx: ParseContext, id: String, loader: ((Int, Int) -> ByteArray?)? = null): Artwork {
        // The picture type is read as a u32 and passed through boundedCount with an Int.MAX_VALUE
        // cap.
        val c = Cursor(bytes); val type = ctx.boundedCount(c.u32(), Int.MAX_VALUE); val mime = c.latin(ctx.boundedCount(c.u32(), ctx.options.limits.textBytes));
        // Four 32-bit values are read and discarded.
        val desc = decodeText(c.bytes(ctx.boundedCount(c.u32(), ctx.options.limits.textBytes)), ctx); repeat(4){c.u32()}
        // Checking size against the remaining bytes keeps the later slice within bounds.
        val size = ctx.boundedCount(c.u32(), ctx.options.limits.metadataBytes); val pos = c.position; require(size <= c.remaining)
        // A MIME type of "-->" means the picture data is a URL
        if (mime == "-->") return Artwork(id, mime, type, desc, externalUrl = decodeText(c.bytes(size), ctx))
        // Data is fetched lazily from offset pos; it uses loader when one is given and returns
        // non-null, and otherwise copies from bytes.
        return Artwork(id, mime, type, desc, size.toLong(), loader = { ctx.check(); loader?.invoke(pos, size) ?: bytes.copyOfRange(pos, pos + size) })
    }
}
