/*
 * Turns CUE sheet text into a Source made of global tags, file references and track entries. read
 * decodes a bounded prefix of the input and hands the text to parse. parse walks the lines once,
 * keeping the current FILE, the current TRACK and a cross-file flag as shared state, and turns
 * most bad lines into per-line diagnostics instead of stopping. After that pass it checks index
 * presence and order, then builds entries whose end is the next track's first index. Callers can
 * pass embeddedFile to parse a sheet held inside another file, which then needs no FILE line.
 */
package link.roadio.cuegrain

class CueReader : FormatReader {
    override val name = "cue"

    override fun matches(header: ByteArray, hint: String?) = hint?.lowercase() == "cue"

    override fun read(context: ParseContext): List<Source> {
        // Only bytes from offset 0 up to the metadataBytes limit are decoded, so any text past
        // that limit is never parsed.
        val bytes = context.read(0, context.boundedCount(context.input.length, context.options.limits.metadataBytes))
        val document = decodeCue(bytes, context)
        val source = parse(document.text, context, context.input.id)
        // The reliability and bytes-consumed entries are added only when decodeCue returned a
        // detection result.
        return listOf(source.copy(attributes = mapOf("charset" to document.charset, "encodingBasis" to document.basis) + document.detection?.let {
            mapOf("encodingReliable" to it.isReliable.toString(), "encodingBytesConsumed" to it.bytesConsumed.toString())
        }.orEmpty()))
    }

    fun parse(text: String, ctx: ParseContext, sourceId: String, embeddedFile: String? = null): Source {
        // currentFileHasTrack is set by FILE and cleared by the next TRACK or INDEX
        val globals = mutableListOf<Tag>(); val files = mutableListOf<FileReference>(); val draftTracks = mutableListOf<Track>(); var currentFile: FileReference? = null; var currentFileHasTrack = false; var currentTrack: Track? = null
        text.lineSequence().forEachIndexed { zero, raw ->
            ctx.check(); val line = (zero + 1).toString()
            if (raw.length > ctx.options.limits.textBytes) ctx.fail("LIMIT_TEXT", "CUE line is too long")
            val trimmed = raw.trim().removePrefix("\uFEFF"); if (trimmed.isEmpty()) return@forEachIndexed
            val command = trimmed.takeWhile { !it.isWhitespace() }; val upper = command.uppercase(); val rest = trimmed.substring(command.length).trim()
            if (upper != command) ctx.oddity("CUE_COMMAND_CASE", "Lowercase command accepted", line)
            try {
                when (upper) {
                    "FILE" -> {
                        // currentFile is cleared first, so a FILE line that fails leaves later
                        // INDEX lines with no file. The greedy regex takes only the last word as
                        // the type, so a path with spaces works: `"My Song.wav" WAVE` gives `"My
                        // Song.wav"` and WAVE.
                        currentFile = null; val match = Regex("^(.*)\\s+(\\S+)$").matchEntire(rest) ?: throw IllegalArgumentException("FILE needs a path and type"); val path = value(match.groupValues[1], ctx, line)
                        if (path.isBlank()) throw IllegalArgumentException("Empty FILE path"); val type = match.groupValues[2].uppercase(); if (type !in setOf("WAVE", "MP3", "AIFF", "BINARY", "MOTOROLA")) ctx.oddity("CUE_FILE_TYPE", "Nonstandard FILE type: $type", line)
                        currentFile = FileReference("$sourceId/file/${files.size}", path, type); files += currentFile!!; currentFileHasTrack = true
                    }
                    "TRACK" -> {
                        // currentTrack is cleared first, so a failed TRACK line makes later INDEX,
                        // PREGAP and POSTGAP lines fail instead of attaching to the previous
                        // track.
                        currentTrack = null; val parts = rest.split(Regex("\\s+")); if (parts.size != 2) throw IllegalArgumentException("TRACK needs number and type"); val number = parts[0].toInt()
                        // Numbers of 100 or more are kept and only flagged as an oddity. Zero and
                        // negative numbers are rejected.
                        if (number !in 1..99) if (number <= 0) throw IllegalArgumentException("Invalid track number") else ctx.oddity("CUE_EXTENDED_TRACK_NUMBER", "Track number exceeds CD range", line)
                        if (draftTracks.any { it.number == number }) ctx.diagnostic("CUE_DUPLICATE_TRACK", "Duplicate track number", line, "error")
                        draftTracks.lastOrNull()?.let { previous -> if (number <= previous.number) ctx.diagnostic("CUE_TRACK_ORDER", "Track numbers are not increasing", line, "error") }
                        currentTrack = Track(number, parts[1].uppercase(), line); draftTracks += currentTrack!!; currentFileHasTrack = false; ctx.boundedCount(draftTracks.size.toLong(), ctx.options.limits.entries)
                    }
                    "INDEX" -> {
                        // A failed require raises IllegalArgumentException and is reported as
                        // CUE_SYNTAX. Index numbers must be 0 to 99.
                        val track = currentTrack ?: throw IllegalArgumentException("INDEX without TRACK"); val parts = rest.split(Regex("\\s+")); require(parts.size == 2); val number = parts[0].toInt(); require(number in 0..99); val time = parseTime(parts[1])
                        // When there is no FILE, embeddedFile becomes a single reference with id
                        // file/0. It is made current, so later indexes reuse it and no second
                        // reference is created.
                        val file = currentFile ?: embeddedFile?.let { FileReference("$sourceId/file/0", it, resolvedInput = it).also { ref -> files += ref; currentFile = ref } } ?: throw IllegalArgumentException("INDEX without FILE")
                        if (track.indexes.any { it.number == number }) ctx.diagnostic("CUE_DUPLICATE_INDEX", "Duplicate index", line, "error")
                        // The flag is true here only if a FILE line came after this track's last
                        // index, so the track's indexes point into two files.
                        if (currentFileHasTrack && track.indexes.isNotEmpty()) ctx.oddity("CUE_CROSS_FILE_INDEX", "Track indexes span FILE declarations", line)
                        track.indexes += CueIndex(number, Position(file.id, time)); currentFileHasTrack = false
                    }
                    "PREGAP", "POSTGAP" -> {
                        val track = currentTrack ?: throw IllegalArgumentException("$upper without TRACK"); val time = parseTime(rest)
                        if (upper == "PREGAP") track.pregap = time else track.postgap = time
                    }
                    "REM" -> {
                        // The first word becomes the tag name: `REM GENRE "Rock"` gives
                        // GENRE=Rock, and a bare REM is named REM. Before the first TRACK, tags go
                        // to globals.
                        val name = rest.takeWhile { !it.isWhitespace() }; val rawValue = rest.drop(name.length).trim(); (currentTrack?.tags ?: globals) += Tag(name.ifEmpty { "REM" }, value(rawValue, ctx, line), location = line)
                    }
                    "TITLE", "PERFORMER", "SONGWRITER", "CATALOG", "ISRC", "FLAGS", "CDTEXTFILE" -> {
                        (currentTrack?.tags ?: globals) += Tag(upper, value(rest, ctx, line), location = line)
                    }
                    else -> { ctx.oddity("CUE_EXTENSION", "Preserved extension $upper", line); (currentTrack?.tags ?: globals) += Tag(upper, value(rest, ctx, line), location = line) }
                }
                // Only tag commands count against the field limit
                if (upper !in setOf("FILE", "TRACK", "INDEX", "PREGAP", "POSTGAP")) ctx.boundedCount((globals.size + draftTracks.sumOf { it.tags.size }).toLong(), ctx.options.limits.fields)
            } catch (e: ParseFailure) { throw e } catch (e: NumberFormatException) {
                // NumberFormatException extends IllegalArgumentException, so this handler must
                // stay above the general one or bad numbers would be reported as CUE_SYNTAX.
                ctx.diagnostic("CUE_NUMBER_INVALID", e.message ?: "Invalid number", line, "error")
            } catch (e: ArithmeticException) {
                // Thrown by the exact arithmetic in parseTime when the minutes are too large.
                ctx.diagnostic("CUE_TIME_OVERFLOW", "Time exceeds signed 64-bit range", line, "error")
            } catch (e: IllegalArgumentException) {
                ctx.diagnostic("CUE_SYNTAX", e.message ?: "Invalid CUE syntax", line, "error")
            }
        }
        // The map lives across all tracks, so index times must never go down within one file over
        // the whole sheet, not just within one track.
        val lastSeen = mutableMapOf<String, MediaTime>()
        draftTracks.forEach { track ->
            if (track.indexes.none { it.number == 1 }) ctx.diagnostic("CUE_INDEX01_MISSING", "Track ${track.number} has no INDEX 01", track.line, "error")
            track.indexes.forEach { i -> lastSeen[i.position.file]?.let { if (i.position.time < it) ctx.diagnostic("CUE_TIME_ORDER", "Indexes decrease within one file", track.line, "error") }; lastSeen[i.position.file] = i.position.time }
            // Index numbers must strictly increase within a track: 00 then 01 passes, while 01
            // then 01 or 02 then 01 is flagged.
            track.indexes.zipWithNext().any { (a, b) -> a.number >= b.number }.let { if (it) ctx.diagnostic("CUE_INDEX_ORDER", "Indexes are not increasing", track.line, "error") }
        }
        val tracks = draftTracks.mapIndexed { index, track -> 
            val start = track.indexes.firstOrNull { it.number == 1 }?.position; val next = draftTracks.getOrNull(index + 1)?.indexes?.firstOrNull()?.position
            // The end is the next track's first index, which may be its INDEX 00. It is used only
            // if that index is in the same file and later than INDEX 01. Example: INDEX 01 at
            // 00:00:00 followed by the next track's INDEX 00 at 03:00:00 gives an end of 03:00:00.
            // The last track and file changes get no end.
            val end = next?.takeIf { start != null && it.file == start.file && it.time > start.time }
            Entry("$sourceId/track/$index", track.number, if (track.mode == "AUDIO") "track" else "data", start, end, if (end != null) "next-index" else null, track.tags, track.indexes, track.pregap, track.postgap, mapOf("trackMode" to track.mode)) 
        }
        // An empty sheet still returns a Source; it just has no entries.
        if (draftTracks.isEmpty()) ctx.diagnostic("CUE_NO_TRACKS", "No tracks found", null, "error")
        return Source("cue", sourceId, ctx.input.id, globals, tracks, emptyList(), files, emptyList(), Metadata.gains(globals, ctx), embeddedFile?.let { mapOf("embeddedIn" to it) }.orEmpty())
    }

    private fun value(raw: String, ctx: ParseContext, line: String): String {
        // Unquoted values are returned as they are, including inner spaces.
        if (!raw.startsWith('"')) return raw
        if (raw.length >= 2 && raw.endsWith('"')) return raw.substring(1, raw.length - 1)
        // Only the opening quote is dropped: `"abc` gives abc, and a lone `"` gives an empty
        // string.
        ctx.oddity("CUE_UNCLOSED_QUOTE", "Unclosed string quote", line); return raw.drop(1)
    }

    private fun parseTime(text: String): MediaTime {
        val parts = text.split(':'); if (parts.size != 3) throw IllegalArgumentException("Expected MM:SS:FF")
        val minutes = parts[0].toLong(); val seconds = parts[1].toInt(); val frames = parts[2].toInt()
        // Minutes have no upper bound. Seconds must be 0 to 59 and frames 0 to 74.
        if (minutes < 0 || seconds !in 0..59 || frames !in 0..74) throw IllegalArgumentException("Invalid CUE time")
        // CUE times count 75 frames per second
        return MediaTime(Math.addExact(Math.multiplyExact(minutes, 4500L), seconds * 75L + frames), 75L)
    }

    /**
     * This mutable draft collects indexes, tags and gaps while lines are read. It keeps its line
     * so the checks after the pass can report against the TRACK line.
     */
    private class Track(val number: Int, val mode: String, val line: String) { val tags = mutableListOf<Tag>(); val indexes = mutableListOf<CueIndex>(); var pregap: MediaTime? = null; var postgap: MediaTime? = null }
}
