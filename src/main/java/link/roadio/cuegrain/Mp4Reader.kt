/*
 * Finds chapter lists, tags, cover art and embedded cue sheets in an MP4 file and turns each into
 * a Source. Reading starts from the top-level atoms. Everything else comes from the moov atom:
 * metadata items, Nero chapter lists under udta, and QuickTime text tracks that sound tracks point
 * to through tref/chap. Every helper walks the same box tree through atoms(), and each result is
 * appended to the shared out list in discovery order. Each optional section is wrapped so that a
 * malformed part becomes a diagnostic and the remaining parts are still read.
 */
package link.roadio.cuegrain

import java.math.BigInteger
import java.nio.BufferUnderflowException
import java.util.Locale

class Mp4Reader : FormatReader {
    override val name = "mp4"
    /**
     * The check looks only at the second 4-byte word of the header, which is where the first atom
     * stores its type.
     */
    override fun matches(header: ByteArray, hint: String?) = header.size >= 8 && setOf("ftyp", "moov", "free", "wide", "mdat").contains(String(header.copyOfRange(4, 8), Charsets.ISO_8859_1))
    override fun read(context: ParseContext) = Reader(context).read()

    private class Reader(val ctx: ParseContext) {
        val out = mutableListOf<Source>()

        // start is the atom's first byte, payload is where its content begins after the header,
        // and end is the position just past the atom.
        data class Atom(val type: String, val start: Long, val payload: Long, val end: Long)

        // Splits the range [start, end) into consecutive sibling atoms without descending into
        // them. The whole range must be covered by whole atoms.
        fun atoms(start: Long, end: Long): List<Atom> {
            val result = mutableListOf<Atom>()
            var position = start
            while (position < end) {
                ctx.check()
                require(end - position >= 8)
                val header = Cursor(ctx.read(position, 8))
                val shortSize = header.u32()
                val type = header.latin(4)
                // A size word of 1 means a 64-bit size follows the type, so the header is 16 bytes
                // instead of 8.
                val headerLength = if (shortSize == 1L) 16 else 8
                val size = when (shortSize) {
                    // A size of 0 means the atom runs to the end of the enclosing range.
                    0L -> end - position
                    1L -> Cursor(ctx.read(position + 8, 8)).i64()
                    else -> shortSize
                }
                // Because size is at least the header length, position always advances and the
                // loop ends. Because size is at most the remaining length, a child can never
                // extend past its parent.
                require(size >= headerLength && size <= end - position) { "Invalid MP4 atom size" }
                result.add(Atom(type, position, position + headerLength, position + size))
                position += size
            }
            return result
        }

        fun children(a: Atom): List<Atom> = atoms(a.payload, a.end)
        fun child(a: Atom, type: String) = children(a).firstOrNull { it.type == type }
        // Reads the atom's whole payload, with the byte count passed through boundedCount against
        // the metadata byte limit.
        fun data(a: Atom) = Cursor(ctx.read(a.payload, ctx.boundedCount(a.end - a.payload, ctx.options.limits.metadataBytes)))

        fun read(): List<Source> {
            val root = atoms(0, ctx.input.length)
            val moovAtom = root.firstOrNull { it.type == "moov" } ?: return emptyList()
            // The whole moov atom must fit in the metadata byte limit, since its children are read
            // into memory.
            require(moovAtom.end - moovAtom.start <= ctx.options.limits.metadataBytes)
            val moov = children(moovAtom)
            // Metadata atoms are collected both directly under moov and one level down under each
            // moov/udta.
            val metadata = mutableListOf<Atom>().apply { addAll(moov.filter { it.type == "meta" }); moov.filter { it.type == "udta" }.forEach { addAll(children(it).filter { item -> item.type == "meta" }) } }
            metadata.forEach { optional("MP4_TAGS_INVALID") { ordinary(it) } }
            moov.filter { it.type == "udta" }.forEach { udta -> children(udta).filter { it.type == "chpl" }.forEach { optional("MP4_NERO_INVALID") { nero(it) } } }
            // This check runs only after tags and Nero chapters have been read, so fragmented
            // files still report those before QuickTime chapters are skipped.
            if (root.any { it.type == "moof" } || moov.any { it.type == "mvex" }) { ctx.diagnostic("MP4_FRAGMENTED", "QuickTime chapters in fragmented MP4 are unsupported"); return out }
            val tracks = moov.filter { it.type == "trak" }
            tracks.forEach { audio ->
                optional("MP4_TRACK_INVALID") {
                    // Only sound tracks are followed; each one can name chapter tracks through its
                    // tref/chap reference.
                    if (handler(audio) != "soun") return@optional
                    val refs = child(audio, "tref")?.let { child(it, "chap") } ?: return@optional
                    val input = data(refs)
                    // The chap payload is a list of 4-byte track IDs, so its length must be a
                    // multiple of 4.
                    require(input.remaining % 4 == 0)
                    while (input.remaining > 0) {
                        val id = input.u32()
                        val chapterTrack = tracks.firstOrNull { trackId(it) == id }
                        // An ID with no matching trak is reported, and the remaining IDs are still
                        // processed.
                        if (chapterTrack == null) { ctx.diagnostic("MP4_CHAPTER_TRACK_MISSING", "Unknown chapter track $id"); continue }
                        optional("MP4_QUICKTIME_INVALID") { quickTime(chapterTrack, moov, id, trackId(audio)) }
                    }
                }
            }
            return out
        }

        // Layout: a version byte (0 or 1), 3 flag bytes, 4 more bytes in version 1, then a
        // one-byte chapter count. Each chapter has an 8-byte start time and a title whose length
        // is a single byte.
        fun nero(a: Atom) {
            val c = data(a)
            val version = c.u8().also { require(it in 0..1) }
            c.skip(3)
            if (version == 1) c.skip(4)
            val count = c.u8()
            val chapters = ArrayList<Entry>(count)
            repeat(count) { index ->
                val timestamp = c.i64()
                require(timestamp >= 0)
                val bytes = c.bytes(c.u8())
                // Timestamps count 100-nanosecond units, hence the 10,000,000 timescale; for
                // example, 25,000,000 is 2.5 seconds.
                chapters.add(Entry("nero/$index", start = Position(ctx.input.id, MediaTime(timestamp, 10_000_000)), tags = listOf(Tag("TITLE", chapterText(bytes)))))
            }
            // Trailing bytes after the last chapter make the whole list invalid.
            require(c.remaining == 0)
            out.add(Source("mp4.nero", "${ctx.input.id}#nero/${a.start}", ctx.input.id, entries = chapters))
        }

        // Decodes a text chapter track. stsz gives the sample sizes, stts the sample times, and
        // stsc with stco/co64 the file offsets. Each sample holds a 16-bit length followed by the
        // title bytes. Chapter times are mapped to presentation time through the track's edit
        // list.
        fun quickTime(track: Atom, movie: List<Atom>, id: Long, audioId: Long) {
            val type = handler(track)
            require(type in setOf("text", "sbtl"))
            val mdia = requireNotNull(child(track, "mdia"))
            val mdhd = data(requireNotNull(child(mdia, "mdhd")))
            val scale = timeScale(mdhd)
            val minf = requireNotNull(child(mdia, "minf"))
            val stbl = requireNotNull(child(minf, "stbl"))
            val rows = children(stbl)

            val stsz = requireNotNull(rows.firstOrNull { it.type == "stsz" }).let(::data)
            stsz.skip(4)
            val fixedSize = stsz.u32()
            val rawCount = stsz.u32()
            val count = ctx.boundedCount(rawCount, ctx.options.limits.entries)
            // A fixed size of 0 means every sample's size is listed individually.
            val sizes = (0 until count).map { val size = if (fixedSize == 0L) stsz.u32() else fixedSize; ctx.boundedCount(size, ctx.options.limits.textBytes) }

            val stsd = requireNotNull(rows.firstOrNull { it.type == "stsd" }).let(::data)
            // Exactly one sample description is accepted, and its declared size must fit in the
            // remaining payload.
            stsd.skip(4); require(stsd.u32() == 1L)
            val sampleSize = stsd.u32().also { require(it >= 8 && it - 8 <= stsd.remaining) }
            require(stsd.latin(4) in setOf("text", "tx3g"))
            if (rows.any { it.type == "ctts" }) throw IllegalArgumentException("Chapter composition offsets unsupported")

            val stts = requireNotNull(rows.firstOrNull { it.type == "stts" }).let(::data)
            stts.skip(4)
            // stts entries are runs of samples with equal duration, and they are expanded into
            // (start, end) pairs. For example, entries (2, 100) and (1, 50) give (0,100),
            // (100,200) and (200,250).
            val timeCount = ctx.boundedCount(stts.u32(), count)
            var position = 0L
            val times = mutableListOf<Pair<Long, Long>>()
            repeat(timeCount) {
                val samples = ctx.boundedCount(stts.u32(), count - times.size)
                val delta = stts.u32()
                require(samples > 0 && delta > 0)
                repeat(samples) { val end = Math.addExact(position, delta); times.add(position to end); position = end }
            }
            // The expanded runs must cover exactly the number of samples in stsz.
            require(times.size == count)

            val offsets = offsets(rows, sizes)
            val edit = presentationEdit(track, movie)
            val chapters = ArrayList<Entry>()
            for (index in sizes.indices) {
                val input = Cursor(ctx.read(offsets[index], sizes[index]))
                val title = chapterText(input.bytes(input.u16()))
                chapters.add(Entry(
                    "quicktime/$id/$index",
                    start = Position(ctx.input.id, presentation(edit, scale, times[index].first)),
                    end = Position(ctx.input.id, presentation(edit, scale, times[index].second)),
                    endReason = "explicit",
                    tags = listOf(Tag("TITLE", title))
                ))
            }
            out.add(Source("mp4.quicktime", "${ctx.input.id}#quicktime/$audioId/$id", ctx.input.id, entries = chapters, attributes = mapOf("chapterTrackId" to "$id", "audioTrackId" to "$audioId")))
        }

        // Converts a media-time tick to presentation time: it subtracts the edit's media start,
        // rescales to a common timescale, and adds the leading empty-edit time. For example, a
        // media scale of 1000 with a skip of 5/600 gives gcd 200 and a resolution of 3000; a
        // shifted value of 1500 becomes 4500 + 25 = 4525/3000.
        private fun presentation(edit: Pair<MediaTime, Long>, mediaScale: Long, media: Long): MediaTime {
            val shifted = Math.subtractExact(media, edit.second)
            // Samples that come before the edit's media start cannot be placed and are rejected.
            require(shifted >= 0)
            val first = edit.first
            val commonDivisor = BigInteger.valueOf(mediaScale).gcd(BigInteger.valueOf(first.timescale)).longValueExact()
            val resolution = Math.multiplyExact(mediaScale / commonDivisor, first.timescale)
            val sum = BigInteger.valueOf(shifted)
                .multiply(BigInteger.valueOf(resolution / mediaScale))
                .add(BigInteger.valueOf(first.ticks).multiply(BigInteger.valueOf(resolution / first.timescale)))
            return MediaTime(sum.longValueExact(), resolution)
        }

        // Computes each sample's file offset. The chunk offsets come from stco (32-bit) or co64
        // (64-bit), and stsc says how many samples each chunk holds. Samples follow one another
        // inside a chunk, so each offset is the previous one plus the previous size.
        fun offsets(table: List<Atom>, sizes: List<Int>): List<Long> {
            if (sizes.isEmpty()) return emptyList()
            val atom = requireNotNull(table.firstOrNull { it.type == "stco" || it.type == "co64" })
            val stco = data(atom)
            stco.skip(4)
            val rawEntryCount = stco.u32()
            val entryCount = ctx.boundedCount(rawEntryCount, sizes.size)
            val chunkOffsets = (0 until entryCount).map { if (atom.type == "co64") stco.i64().also { require(it >= 0) } else stco.u32() }

            val stsc = requireNotNull(table.firstOrNull { it.type == "stsc" }).let(::data)
            stsc.skip(4)
            val runCount = ctx.boundedCount(stsc.u32(), entryCount)
            val runs = (0 until runCount).map {
                val first = ctx.boundedCount(stsc.u32(), entryCount)
                val samples = ctx.boundedCount(stsc.u32(), sizes.size)
                // The third stsc field, the sample description index, must be 1 to match the
                // single stsd entry.
                require(first > 0 && samples > 0 && stsc.u32() == 1L)
                first to samples
            }
            require(runs.isNotEmpty() && runs.first().first == 1)
            // Run start chunks must be strictly increasing so that the forward-only runIndex scan
            // below works.
            runs.zipWithNext().forEach { (left, right) -> require(left.first < right.first) }
            val result = ArrayList<Long>()
            var runIndex = 0
            for (chunkIndex in chunkOffsets.indices) {
                val ordinal = chunkIndex + 1
                // Advances to the last run whose first chunk is not past this chunk. With runs
                // (1,2) and (3,1) over 4 chunks, chunks 1–2 hold 2 samples each and chunks 3–4
                // hold 1 each, giving 6 in total.
                while (runIndex + 1 < runs.size && runs[runIndex + 1].first <= ordinal) runIndex++
                val samples = runs[runIndex].second
                var cursor = chunkOffsets[chunkIndex]
                repeat(samples) {
                    // The chunk layout may not describe more samples than stsz lists.
                    require(result.size < sizes.size)
                    val sizeValue = sizes[result.size]
                    // Each sample's offset and size are checked against the input length by
                    // checkRange before the offset is kept.
                    checkRange(cursor, sizeValue, ctx.input.length)
                    result.add(cursor)
                    cursor = Math.addExact(cursor, sizeValue.toLong())
                }
            }
            require(result.size == sizes.size)
            return result
        }

        // Returns the empty-edit skip and the media start time. The edit list must be either a
        // single media edit, or a leading empty edit followed by it. Without edts or elst, both
        // values are zero.
        fun presentationEdit(track: Atom, movie: List<Atom>): Pair<MediaTime, Long> {
            val edts = child(track, "edts") ?: return MediaTime(0, 1) to 0L
            val elst = child(edts, "elst") ?: return MediaTime(0, 1) to 0L
            val input = data(elst)
            val version = input.u8().also { require(it in 0..1) }
            input.skip(3)
            val rawCount = input.u32()
            require(rawCount in 1..2)
            val mvhd = requireNotNull(movie.firstOrNull { it.type == "mvhd" })
            val movieScale = timeScale(data(mvhd))
            var skip = MediaTime(0, 1)
            var media: Long? = null
            for (index in 0 until rawCount.toInt()) {
                val editDuration = if (version == 1) input.i64() else input.u32()
                // In version 0, the 32-bit value is sign-extended through toInt, so 0xFFFFFFFF
                // becomes -1 and is recognised as an empty edit.
                val mediaTime = if (version == 1) input.i64() else input.u32().toInt().toLong()
                val mediaRate = input.u16()
                // The rate is a 16.16 fixed-point value, and only exactly 1.0 is accepted.
                require(mediaRate == 1 && input.u16() == 0)
                if (mediaTime == -1L) {
                    require(index == 0 && rawCount == 2L)
                    // The duration of an empty edit is in movie (mvhd) ticks, not media ticks.
                    skip = MediaTime(editDuration, movieScale)
                } else {
                    require(mediaTime >= 0 && media == null && index == (rawCount - 1).toInt())
                    media = mediaTime
                }
            }
            return skip to requireNotNull(media)
        }

        // Skips the version, flags, creation time and modification time to reach the timescale. In
        // version 0 that is 1+3+4+4 bytes, so 11 are skipped after the version byte; in version 1
        // it is 1+3+8+8, so 19.
        fun timeScale(c: Cursor): Long {
            val version = c.u8().also { require(it in 0..1) }
            c.skip(if (version == 1) 19 else 11)
            return c.u32().also { require(it > 0) }
        }
        // tkhd keeps the track ID at the same offset as the timescale in mdhd/mvhd
        fun trackId(a: Atom) = timeScale(data(requireNotNull(child(a, "tkhd"))))
        // The hdlr payload has 4 bytes of version/flags and 4 pre-defined bytes before the
        // 4-character handler type. The result is null if mdia or hdlr is absent.
        fun handler(a: Atom) = a.let { child(it, "mdia") }?.let { child(it, "hdlr") }?.let(::data)?.let { bytes -> bytes.skip(8); bytes.latin(4) }
        // A leading byte-order mark in either order selects UTF-16; anything else uses the default
        // decoding.
        fun chapterText(bytes: ByteArray) = if (bytes.size >= 2 && (bytes[0] == 0xfe.toByte() && bytes[1] == 0xff.toByte() || bytes[0] == 0xff.toByte() && bytes[1] == 0xfe.toByte())) decodeText(bytes, ctx, "UTF-16") else decodeText(bytes, ctx)

        fun ordinary(meta: Atom) {
            // meta is a full atom, so its 4 version/flag bytes are skipped before its children are
            // parsed.
            val ilst = atoms(meta.payload + 4, meta.end).firstOrNull { it.type == "ilst" } ?: return
            val tags = ArrayList<Tag>()
            val art = ArrayList<Artwork>()
            val known = mapOf("©nam" to "TITLE", "©alb" to "ALBUM", "©ART" to "ARTIST", "aART" to "ALBUMARTIST", "©gen" to "GENRE", "©day" to "DATE", "©wrt" to "COMPOSER", "©cmt" to "COMMENT", "©lyr" to "LYRICS", "trkn" to "TRACKNUMBER", "disk" to "DISCNUMBER")
            for (item in children(ilst)) {
                val inner = children(item)
                val key = when {
                    // Freeform "----" items are keyed by their name child, and their mean child is
                    // kept as the tag source.
                    item.type == "----" -> fullText(inner, "name") ?: "----"
                    else -> known[item.type] ?: item.type
                }
                val mean = if (item.type == "----") fullText(inner, "mean") else null
                inner.filter { it.type == "data" }.forEach { dataItem ->
                    val c = data(dataItem)
                    // The low 24 bits of the first word are the value type; the high byte is a
                    // version.
                    val dataType = c.u32() and 0xffffffL
                    c.u32()
                    val v = c.bytes(c.remaining)
                    if (item.type == "covr") {
                        // The artwork bytes start 8 bytes into the data payload, after the type
                        // and locale words. They are read only when open is called, and ctx.check
                        // runs again at that point.
                        val payloadPosition = dataItem.payload + 8
                        val payloadSize = v.size
                        val artId = "mp4/cover/${dataItem.start}"
                        val media = when (dataType) { 13L -> "image/jpeg"; 14L -> "image/png"; else -> "application/octet-stream" }
                        val openArt = { ctx.check(); ctx.input.read(payloadPosition, payloadSize) }
                        art.add(Artwork(artId, media, size = payloadSize.toLong(), loader = openArt))
                    } else {
                        val value = when {
                            item.type == "trkn" || item.type == "disk" -> {
                                // Track and disc numbers store two padding bytes, then the current
                                // number and the total. For example, 3 and 12 give "3/12", and a
                                // total of 0 gives "3".
                                val m = Cursor(v); m.skip(2); val current = m.u16(); val total = m.u16(); if (total > 0) "$current/$total" else current.toString()
                            }
                            item.type == "gnre" -> { require(v.size == 2); Cursor(v).u16().toString() }
                            dataType == 1L -> decodeText(v, ctx)
                            dataType == 2L -> decodeText(v, ctx, "UTF-16BE")
                            dataType == 0L && item.type == "----" && (key.startsWith("REPLAYGAIN_", true) || key.startsWith("R128_", true) || key.startsWith("RIFF_", true)) -> decodeText(v, ctx)
                            dataType == 0L && item.type == "----" && key.uppercase(Locale.ROOT) in setOf("ITUNNORM", "ITUNSMPB", "CUESHEET") -> decodeText(v, ctx)
                            // Big-endian integers of 1 to 8 bytes. Type 21 is sign-extended, so
                            // bytes FF FE go from -1 to -1 to -2. Other types accumulate from 0,
                            // unsigned.
                            item.type == "stik" || dataType == 21L || dataType == 22L -> { require(v.size in 1..8); var n = if (dataType == 21L && v[0] < 0) -1L else 0L; v.forEach { n = (n shl 8) or (it.toLong() and 0xffL) }; n.toString() }
                            else -> v.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                        }
                        // A tag's source is mean:key for freeform items and the data atom's offset
                        // otherwise.
                        tags.add(Tag(key, value, location = if (mean != null) "$mean:$key" else "${dataItem.start}"))
                    }
                }
            }
            val id = "${ctx.input.id}#mp4/${meta.start}"
            out.add(Source("mp4", id, ctx.input.id, tags = tags, artwork = art, gains = Metadata.gains(tags, ctx)))
            // Each CUESHEET tag is also parsed as a cue sheet and added as a separate Source.
            tags.filter { it.key.equals("CUESHEET", true) }.forEachIndexed { index, tag -> out.add(CueReader().parse(tag.value, ctx, "$id/cue/$index", ctx.input.id)) }
        }
        private fun fullText(rows: List<Atom>, type: String) = rows.firstOrNull { it.type == type }?.let(::data)?.let { bytes -> bytes.skip(4); decodeText(bytes.bytes(bytes.remaining), ctx) }

        // Turns IllegalArgumentException (from require and requireNotNull), buffer underflow and
        // arithmetic overflow inside block into error diagnostics under the given code.
        // ParseFailure is rethrown, so it still ends the whole parse.
        fun optional(code: String, block: () -> Unit) {
            try { block() } catch (error: IllegalArgumentException) {
                if (error is ParseFailure) throw error
                ctx.diagnostic(code, error.message ?: "Invalid MP4 structure", severity = "error")
            } catch (error: BufferUnderflowException) { ctx.diagnostic(code, "Truncated MP4 structure", severity = "error") } catch (error: ArithmeticException) { ctx.diagnostic(code, "MP4 integer overflow", severity = "error") }
        }
    }
}
