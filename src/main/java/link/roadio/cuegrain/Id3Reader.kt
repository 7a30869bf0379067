/*
 * Reads the ID3 metadata of an MP3-style input and returns one Source per kind of metadata found.
 * It parses a leading ID3v2 tag: the header, the optional whole-tag unsynchronisation and the
 * extended header, then frames walked by the recursive frames method into a Frames accumulator.
 * After that it parses any CUESHEET tags as cue sheets and hands the first audio byte to
 * LameReader. Last, it checks the final 128 bytes for an ID3v1 trailer. The helpers textValues,
 * text and terminated decode the ID3 text encodings 0 to 3, and unsync undoes the 0xFF 0x00 byte
 * stuffing.
 */
package link.roadio.cuegrain

import java.util.Base64
import kotlin.math.min

/**
 * The reader keeps no state between calls, so everything a parse needs comes in through the
 * ParseContext.
 */
internal class Id3Reader : FormatReader {
    override val name = "id3"

    /**
     * Accepts an ID3v2 magic, an "mp3" hint in any case, or an MPEG audio frame header. That
     * header is 0xFF, then a second byte with the top three sync bits set and layer bits 01 (Layer
     * III), masking out the version and protection bits.
     */
    override fun matches(header: ByteArray, hint: String?): Boolean =
        header.take(3).toByteArray().toString(Charsets.ISO_8859_1) == "ID3" || hint?.lowercase() == "mp3" ||
            (header.size >= 4 && header[0] == 0xff.toByte() && (header[1].toInt() and 0xe6) == 0xe2)

    /**
     * audioStart stays 0 when there is no ID3v2 tag, so LAME detection then starts at offset 0.
     */
    override fun read(ctx: ParseContext): List<Source> {
        val sources = mutableListOf<Source>()
        var audioStart = 0L
        // A full 10-byte header must exist before the magic counts as a tag.
        if (ctx.input.length >= 10 && ctx.read(0, 3).toString(Charsets.ISO_8859_1) == "ID3") {
            val header = ctx.read(0, 10)
            val declared = try {
                // The declared body size is checked by Id3MetadataBudget against the metadata byte
                // limit and the input length. Its error message decides whether the failure is
                // reported as a limit or as a bad header.
                Id3MetadataBudget.bodySize(header, 0, ctx.options.limits.metadataBytes, ctx.input.length)
            } catch (error: IllegalArgumentException) {
                ctx.fail(
                    if (error.message?.contains("exceeds") == true) "LIMIT_BYTES" else "ID3_HEADER_INVALID",
                    error.message ?: "Invalid ID3 header",
                )
            }
            val major = header[3].toInt() and 0xff
            val flags = header[5].toInt() and 0xff
            // In v2.4, flag 0x10 means a 10-byte footer follows the tag. For example, a declared
            // size of 2048 with a footer puts audio at 10 + 2048 + 10 = 2068.
            val footer = if (major == 4 && flags and 0x10 != 0) 10 else 0
            audioStart = 10L + declared + footer
            // In v2.2, flag 0x40 marks a compressed tag, which is rejected. In v2.3 and v2.4 the
            // same bit means an extended header.
            if (major == 2 && flags and 0x40 != 0) ctx.fail("ID3_COMPRESSION_UNSUPPORTED", "Compressed ID3v2.2 tag")
            val tagRaw = ctx.read(10, declared)
            // Whole-tag unsynchronisation is undone here only before v2.4. In v2.4 the flag is
            // passed to frames, which undoes it frame by frame.
            val tag = if (major < 4 && flags and 0x80 != 0) unsync(tagRaw) else tagRaw
            val cur = Cursor(tag)
            // The v2.4 extended header size is syncsafe and counts its own 4 size bytes, so 4 is
            // subtracted. The v2.3 size excludes them, and u32 has already consumed them.
            if (major >= 3 && flags and 0x40 != 0) {
                val extendedSize =
                    if (major == 4) {
                        cur.syncsafe()
                    } else {
                        ctx.boundedCount(cur.u32(), tag.size)
                    }
                cur.skip(extendedSize - if (major == 4) 4 else 0)
            }
            val parsed = frames(cur, major, ctx, 0, "id3", major == 4 && flags and 0x80 != 0)
            val sid = ctx.input.id + "#id3v2"
            val ids = parsed.entries.map { it.id } + parsed.tables.map { it.id }
            // Chapter and table IDs share one namespace, so a CHAP and a CTOC with the same ID
            // also count as duplicates.
            if (ids.distinct().size != ids.size) ctx.diagnostic("ID3_DUPLICATE_ELEMENT", "Duplicate CHAP/CTOC element IDs", severity = "error")
            // Each CTOC child ID must name a CHAP or CTOC found in this tag. Otherwise only a
            // warning-level diagnostic is raised and the table is kept.
            parsed.tables.forEach { toc -> toc.children.filterNot(ids::contains).forEach { ctx.diagnostic("ID3_DANGLING_CTOC", "Unknown CTOC child: $it") } }
            sources +=
                Source(
                    "id3",
                    sid,
                    ctx.input.id,
                    parsed.tags,
                    parsed.entries,
                    parsed.tables,
                    artwork = parsed.artwork,
                    gains = Metadata.gains(parsed.tags, ctx),
                    attributes = mapOf("version" to "2.$major"),
                )
            // Every CUESHEET tag, whatever its case, is parsed as an embedded cue sheet with a
            // zero-based suffix, such as "#id3v2/cue/0".
            parsed.tags.filter { it.key.equals("CUESHEET", true) }.forEachIndexed { i, cue ->
                sources += CueReader().parse(cue.value, ctx, "$sid/cue/$i", ctx.input.id)
            }
        }
        // LAME info is looked up only when at least 4 bytes lie past the end of the ID3v2 tag.
        if (ctx.input.length - audioStart >= 4) LameReader.read(ctx, audioStart)?.let(sources::add)
        if (ctx.input.length >= 128) {
            val trailer = ctx.read(ctx.input.length - 128, 128)
            if (trailer.copyOfRange(0, 3).toString(Charsets.ISO_8859_1) == "TAG") {
                // Fixed-width ID3v1 fields are cut at the first NUL, then stripped of trailing
                // spaces.
                fun field(o: Int, l: Int) = trailer
                    .copyOfRange(o, o + l)
                    .toString(Charsets.ISO_8859_1)
                    .substringBefore('\u0000')
                    .trimEnd(' ')
                // ID3v1.1 is recognised by a zero at byte 125 and a nonzero track number at byte
                // 126. In that case the comment shrinks from 30 to 28 bytes.
                val v11 = trailer[125] == 0.toByte() && trailer[126] != 0.toByte()
                val tags =
                    mutableListOf(
                        Tag("TITLE", field(3, 30)),
                        Tag("ARTIST", field(33, 30)),
                        Tag("ALBUM", field(63, 30)),
                        Tag("DATE", field(93, 4)),
                        Tag("COMMENT", field(97, if (v11) 28 else 30)),
                    ).filter { it.value.isNotEmpty() }.toMutableList()
                // Empty text fields are dropped, but the genre byte is always emitted, even when
                // the other fields are blank.
                if (v11) tags += Tag("TRACKNUMBER", (trailer[126].toInt() and 0xff).toString())
                tags += Tag("ID3V1_GENRE", (trailer[127].toInt() and 0xff).toString())
                sources += Source("id3v1", ctx.input.id + "#id3v1", ctx.input.id, tags)
            }
        }
        return sources
    }

    /**
     * Collects the results of one frames call. CHAP and CTOC sub-frames get their own instance,
     * whose tags, and for chapters artwork, are attached to the parent element.
     */
    private data class Frames(
        val tags: MutableList<Tag> = mutableListOf(),
        val entries: MutableList<Entry> = mutableListOf(),
        val tables: MutableList<TableOfContents> = mutableListOf(),
        val artwork: MutableList<Artwork> = mutableListOf(),
    )

    /**
     * Walks frame headers until padding, an invalid ID or too few bytes remain for a header. depth
     * rises by one for each CHAP or CTOC level, and path builds the evidence location
     * "path/offset" for diagnostics.
     */
    private fun frames(
        cur: Cursor,
        version: Int,
        ctx: ParseContext,
        depth: Int,
        path: String,
        tagUnsync: Boolean = false,
    ): Frames {
        /**
         * Past the nesting limit this throws a plain IllegalArgumentException. In a nested call,
         * the parent frame's catch turns it into an ID3_FRAME_INVALID diagnostic.
         */
        if (depth > ctx.options.limits.nesting) throw IllegalArgumentException("ID3 nesting limit")
        val out = Frames()
        var frameCount = 0
        val idSize = if (version == 2) 3 else 4
        /**
         * A full header must remain: 3 ID bytes and 3 size bytes in v2.2, or 4 ID bytes, 4 size
         * bytes and 2 flag bytes otherwise.
         */
        while (cur.remaining >= idSize + (if (version == 2) 3 else 6)) {
            ctx.check()
            ctx.boundedCount(++frameCount)
            val start = cur.position
            val id = cur.latin(idSize)
            // A NUL in place of an ID marks the start of padding, which ends the frame list.
            if (id.first() == '\u0000') {
                // Padding: everything up to the end of the tag should be zero
                if ((start until cur.limit).any { cur.data[it].toInt() != 0 }) {
                    ctx.oddity(
                        "ID3_PADDING_NONZERO",
                        "Ignored nonzero bytes after the first padding marker",
                        "$path/$start",
                    )
                }
                break
            }
            // Frame IDs may contain only uppercase ASCII letters and digits. Anything else makes
            // the rest of this frame list unreadable, so parsing stops.
            if (!id.all { it in 'A'..'Z' || it in '0'..'9' }) {
                ctx.diagnostic("ID3_FRAME_ID_INVALID", "Stopped at invalid ID3 frame ID", "$path/$start", "error")
                break
            }
            val size =
                when (version) {
                    // v2.2 sizes are 24-bit big-endian, v2.4 sizes are 28-bit syncsafe, and v2.3
                    // sizes are plain 32-bit values bounded by the metadata limit.
                    2 -> (cur.u8() shl 16) or (cur.u8() shl 8) or cur.u8()
                    4 -> cur.syncsafe()
                    else -> ctx.boundedCount(cur.u32(), ctx.options.limits.metadataBytes)
                }
            val fflags = if (version == 2) 0 else cur.u16()
            val location = "$path/$start"
            val body = cur.view(size)
            // v2.3 flags 0x80 and 0x40, and v2.4 flags 0x08 and 0x04, mark compressed or encrypted
            // frames. These are reported and skipped.
            if (
                (version == 3 && fflags and 0xC0 != 0) ||
                (version == 4 && fflags and 0x0C != 0)
            ) {
                ctx.diagnostic("ID3_FRAME_UNSUPPORTED", "Compressed/encrypted frame $id", location)
                continue
            }
            val fc =
                if (version == 4 && (tagUnsync || fflags and 0x02 != 0)) {
                    Cursor(unsync(body.bytes(body.remaining)))
                } else {
                    body
                }
            // dataStart is recorded before the grouping byte and the length indicator are skipped.
            // A preserved unknown frame therefore keeps those bytes.
            val dataStart = fc.position
            if (
                (version == 3 && fflags and 0x20 != 0) ||
                (version == 4 && fflags and 0x40 != 0)
            ) {
                // This skips the one-byte group identifier (v2.3 flag 0x20, v2.4 flag 0x40).
                fc.skip(1)
            }
            // The v2.4 data length indicator is read only to step past it, and its value is
            // ignored.
            if (version == 4 && fflags and 0x01 != 0) fc.syncsafe()
            try {
                when (id) {
                    "CHAP" -> {
                        // A CHAP frame holds an element ID, then start and end times in
                        // milliseconds, then start and end byte offsets, then sub-frames.
                        // 0xFFFFFFFF means the value is unset.
                        val elementId = fc.zero()
                        val start = fc.u32()
                        val end = fc.u32()
                        val startOffset = fc.u32()
                        val endOffset = fc.u32()
                        val child =
                            frames(fc.view(fc.remaining), version, ctx, depth + 1, location)
                        val offsets = buildMap {
                            if (startOffset != 0xFFFF_FFFFL) put("startOffsetBytes", startOffset.toString())
                            if (endOffset != 0xFFFF_FFFFL) put("endOffsetBytes", endOffset.toString())
                        }
                        // An end equal to the start is also flagged. For example, start 5000 and
                        // end 5000 raises ID3_CHAPTER_RANGE, but the entry is still added.
                        if (end != 0xFFFF_FFFFL && end <= start) {
                            ctx.diagnostic("ID3_CHAPTER_RANGE", "Chapter end is not after start", location, "error")
                        }
                        out.entries +=
                            Entry(
                                id = elementId,
                                start = Position(ctx.input.id, MediaTime(start, 1000)),
                                end = if (end == 0xFFFF_FFFFL) null else Position(ctx.input.id, MediaTime(end, 1000)),
                                endReason = if (end != 0xFFFF_FFFFL) "explicit" else null,
                                tags = child.tags,
                                artwork = child.artwork,
                                attributes = offsets,
                            )
                    }
                    "CTOC" -> {
                        val elementId = fc.zero()
                        // Only the two low CTOC flag bits are used, and both are passed to
                        // TableOfContents as booleans.
                        val flags = fc.u8()
                        val countItems = fc.u8()
                        // The child count is one unsigned byte, so a table lists at most 255
                        // children.
                        val children = MutableList(countItems) { fc.zero() }
                        val child =
                            frames(fc.view(fc.remaining), version, ctx, depth + 1, location)
                        out.tables +=
                            TableOfContents(
                                elementId,
                                flags and 1 != 0,
                                flags and 2 != 0,
                                children,
                                child.tags,
                            )
                    }
                    "TXXX", "TXX" -> {
                        val encoding = fc.u8()
                        val key = fc.terminated(encoding, ctx)
                        // Multiple NUL-separated TXXX values are split only in v2.4. Earlier
                        // versions keep the first value and report any nonzero tail.
                        textValues(fc.bytes(fc.remaining), encoding, ctx, version == 4, location)
                            .forEach { out.tags += Tag(key, it, location = location) }
                    }
                    "----" -> {
                        val encoding = fc.u8()
                        val owner = fc.zero()
                        val mean = fc.terminated(encoding, ctx)
                        out.tags +=
                            Tag(
                                mean,
                                text(fc.bytes(fc.remaining), encoding, ctx),
                                location = "$owner:$mean",
                            )
                    }
                    "APIC", "PIC" -> {
                        val encoding = fc.u8()
                        val format =
                            if (id == "PIC") {
                                // v2.2 PIC uses a 3-character image format. PNG and JPG are mapped
                                // to MIME types, and any other code is kept as it is.
                                fc.latin(3).let {
                                    when (it) {
                                        "PNG" -> "image/png"
                                        "JPG" -> "image/jpeg"
                                        else -> it
                                    }
                                }
                            } else {
                                fc.zero()
                            }
                        val type = fc.u8()
                        val description = fc.terminated(encoding, ctx)
                        val payloadStart = fc.position
                        // The MIME type "-->" means the payload is a Latin-1 URL rather than image
                        // data.
                        if (format == "-->") {
                            out.artwork +=
                                Artwork(
                                    location,
                                    format,
                                    type,
                                    description,
                                    externalUrl = fc.latin(fc.remaining),
                                    frameIndex = frameCount - 1,
                                )
                        } else {
                            // Image bytes are copied only when the lambda is called, and ctx.check
                            // runs first. frameIndex counts every frame header read in this call,
                            // including skipped ones, starting from zero.
                            out.artwork +=
                                Artwork(
                                    location,
                                    format,
                                    type,
                                    description,
                                    size = fc.remaining.toLong(),
                                    loader = {
                                        ctx.check()
                                        fc.data.copyOfRange(payloadStart, fc.limit)
                                    },
                                    frameIndex = frameCount - 1,
                                )
                        }
                    }
                    "USLT", "COMM", "COM" -> {
                        val encoding = fc.u8()
                        val language = fc.latin(3)
                        val description = fc.terminated(encoding, ctx)
                        out.tags +=
                            Tag(
                                description.ifEmpty { if (id == "USLT") "LYRICS" else "COMMENT" },
                                text(fc.bytes(fc.remaining), encoding, ctx),
                                location = "$location/$language",
                            )
                    }
                    else -> {
                        if (id.startsWith("T")) {
                            val encoding = fc.u8()
                            // Other T frames always split multiple NUL-separated values, whatever
                            // the version.
                            textValues(fc.bytes(fc.remaining), encoding, ctx, true, location)
                                .forEach { out.tags += Tag(id, it, location = location) }
                        } else if (id.startsWith("W") && id != "WXXX" && id != "WXX") {
                            // URL link frames are read as Latin-1 with trailing NULs removed, and
                            // the frame ID stays both the key and formatKey.
                            out.tags += Tag(id, fc.latin(fc.remaining).trimEnd('\u0000'), location = location, formatKey = id)
                        } else if (id == "WXXX" || id == "WXX") {
                            val encoding = fc.u8()
                            val description = fc.terminated(encoding, ctx)
                            out.tags += Tag(description, fc.latin(fc.remaining).trimEnd('\u0000'), location = location, formatKey = id)
                        } else if (fc.limit - dataStart <= ctx.options.limits.textBytes) {
                            out.tags +=
                                Tag(
                                    "BINARY_BASE64:$id",
                                    Base64.getEncoder()
                                        .encodeToString(
                                            fc.data.copyOfRange(dataStart, fc.limit)
                                        ),
                                    location = location,
                                )
                        } else {
                            ctx.diagnostic(
                                "ID3_UNKNOWN_FRAME_LARGE",
                                "Unknown frame $id exceeds preserved-field limit",
                                location,
                            )
                        }
                    }
                }
            } catch (error: IllegalArgumentException) {
                // A ParseFailure is rethrown so it ends the whole parse. Other argument errors,
                // such as an unterminated string or a bad encoding, only drop this frame.
                if (error is ParseFailure) throw error
                ctx.diagnostic("ID3_FRAME_INVALID", "$id: ${error.message}", location, "error")
            }
            // The entry and tag counts are checked after every frame, so a limit trips as soon as
            // it is crossed.
            ctx.boundedCount(out.entries.size, ctx.options.limits.entries)
            ctx.boundedCount(out.tags.size)
        }
        return out
    }

    /**
     * Splits a text field on terminators of the encoding's width. When multiple is false, only the
     * first value is kept. An empty field still yields one empty string, so a frame always
     * produces a tag.
     */
    private fun textValues(
        bytes: ByteArray,
        encoding: Int,
        ctx: ParseContext,
        multiple: Boolean,
        location: String,
    ): List<String> {
        // The size limit applies to the whole field before splitting.
        if (bytes.size > ctx.options.limits.textBytes) ctx.fail("LIMIT_TEXT", "ID3 text field exceeds limit")
        val width = if (encoding == 1 || encoding == 2) 2 else 1
        val values = mutableListOf<String>()
        var position = 0
        fun nextEnd(start: Int): Int {
            var at = start
            // For two-byte encodings, terminators are looked for only at even offsets from start,
            // so a zero pair that straddles two code units does not count.
            while (at + width <= bytes.size) {
                if (bytes[at] == 0.toByte() && (width == 1 || bytes[at + 1] == 0.toByte())) return at
                at += width
            }
            return bytes.size
        }
        // In UTF-16 with a BOM, the byte order of the last BOM carries over to later values that
        // have none. Big-endian is the default.
        var activeUtf16 = "UTF-16BE"
        while (position < bytes.size) {
            ctx.check()
            val end = nextEnd(position).let { if (it + width > bytes.size) bytes.size else it }
            val part = bytes.copyOfRange(position, end)
            // Empty parts produced by back-to-back terminators are skipped. For example, Latin-1
            // "A\0\0B" yields "A" and "B".
            if (part.isNotEmpty()) {
                val bom =
                    part.size >= 2 &&
                        ((part[0] == 0xff.toByte() && part[1] == 0xfe.toByte()) ||
                            (part[0] == 0xfe.toByte() && part[1] == 0xff.toByte()))
                if (encoding == 1 && bom) {
                    activeUtf16 =
                        if (part[0] == 0xff.toByte()) {
                            "UTF-16LE"
                        } else {
                            "UTF-16BE"
                        }
                }
                values +=
                    if (encoding == 1 && !bom) {
                        decodeText(part, ctx, activeUtf16)
                    } else {
                        text(part, encoding, ctx)
                    }
                ctx.boundedCount(values.size)
            }
            // This steps past the terminator. After the last value it stops at the end of the
            // bytes.
            position = min(bytes.size, end + width)
            if (!multiple) {
                val tail = bytes.drop(position)
                if (tail.any { it.toInt() != 0 }) {
                    ctx.oddity(
                        "ID3_TEXT_TRAILING_DATA",
                        "Ignored bytes after the terminated ID3v2.3 text value",
                        location,
                    )
                }
                break
            }
        }
        return values.ifEmpty { listOf("") }
    }

    /**
     * Encoding 1 uses Java's "UTF-16" charset, which follows a leading BOM and reads big-endian
     * without one. Any encoding other than 0 to 3 throws, and the frame is dropped.
     */
    private fun text(bytes: ByteArray, encoding: Int, ctx: ParseContext): String =
        when (encoding) {
            0 -> decodeText(bytes, ctx, "ISO-8859-1")
            1 -> decodeText(bytes, ctx, "UTF-16")
            2 -> decodeText(bytes, ctx, "UTF-16BE")
            3 -> decodeText(bytes, ctx, "UTF-8")
            else -> throw IllegalArgumentException("Invalid ID3 text encoding")
        }

    /**
     * Decodes from the cursor up to the first aligned terminator and leaves the cursor just past
     * it. Without a terminator it throws, which rejects the frame.
     */
    private fun Cursor.terminated(encoding: Int, ctx: ParseContext): String {
        val width = if (encoding == 1 || encoding == 2) 2 else 1
        var i = position
        while (i + width <= limit) {
            if (data[i] == 0.toByte() && (width == 1 || data[i + 1] == 0.toByte())) {
                return text(bytes(i - position), encoding, ctx).also { skip(width) }
            }
            i += width
        }
        throw IllegalArgumentException("Unterminated ID3 string")
    }

    // Removes the 0x00 byte that unsynchronisation inserts after every 0xFF
    private fun unsync(input: ByteArray): ByteArray {
        // The output is never longer than the input. Only a zero right after a written 0xFF is
        // dropped, so FF 00 00 becomes FF 00 and FF 00 E0 becomes FF E0.
        val out = ByteArray(input.size)
        var r = 0
        var w = 0
        while (r < input.size) {
            out[w++] = input[r++]
            if (out[w - 1] == 0xff.toByte() && r < input.size && input[r] == 0.toByte()) r++
        }
        return out.copyOf(w)
    }
}
