/*
 * Maps raw tag lists to canonical metadata fields and to loudness gain values. normalized looks
 * each uppercased key up in a fixed alias table, applies CUE and album-scope remaps, and collects
 * the values per field in first-seen order. gains recognizes ReplayGain, R128, Sound Check and
 * reference-loudness keys by pattern and converts each to a Gain with its unit. It reports
 * malformed values through an optional ParseContext instead of throwing. RIFF feature parsing is
 * delegated: one entry point returns the parsed features, and another forwards the parser's issues
 * as diagnostics.
 */
package link.roadio.cuegrain

import java.util.Locale

/** Tag name normalization and gain parsing. */
object Metadata {
    /**
     * Keys are stored uppercase because lookups uppercase the tag key with Locale.ROOT. Several
     * container-specific spellings collapse onto one field, and normalized drops keys that are
     * absent here.
     */
    private val aliases = mapOf(
        "TIT2" to "title", "TT2" to "title", "TITLE" to "title",
        "TALB" to "album", "TAL" to "album", "ALBUM" to "album",
        "TPE1" to "artist", "TP1" to "artist", "ARTIST" to "artist", "PERFORMER" to "performer",
        "TPE2" to "albumArtist", "TP2" to "albumArtist", "ALBUMARTIST" to "albumArtist", "ALBUM ARTIST" to "albumArtist",
        "TRCK" to "trackNumber", "TRK" to "trackNumber", "TRACKNUMBER" to "trackNumber",
        "TRACKTOTAL" to "trackTotal", "TOTALTRACKS" to "trackTotal",
        "TPOS" to "discNumber", "TPA" to "discNumber", "DISCNUMBER" to "discNumber",
        "DISCTOTAL" to "discTotal", "TOTALDISCS" to "discTotal",
        "TCON" to "genre", "TCO" to "genre", "GENRE" to "genre", "GNRE" to "genre", "STIK" to "mediaKind",
        "ID3V1_GENRE" to "genre", "TDRC" to "date", "TYER" to "date", "DATE" to "date", "YEAR" to "date",
        "TCOM" to "composer", "COMPOSER" to "composer", "SONGWRITER" to "composer", "TSRC" to "isrc", "ISRC" to "isrc",
        "COMMENT" to "comment", "COMM" to "comment",
    )

    /**
     * The cue flag defaults to albumScope, so album-scope calls also fold performer into artist
     * unless cue is passed explicitly.
     */
    fun normalized(tags: List<Tag>, albumScope: Boolean = false, cue: Boolean = albumScope): Map<String, List<String>> {
        // The linked map keeps fields in the order each was first seen, and repeated tags append
        // to the same list rather than replacing it.
        val output = linkedMapOf<String, MutableList<String>>()
        for (tag in tags) {
            var target = aliases[tag.key.uppercase(Locale.ROOT)] ?: continue

            // CUE performer is treated as the artist.
            if (cue && target == "performer") target = "artist"
            // Album scope only remaps title/artist.
            if (albumScope) {
                // Order matters here: in album scope, a CUE PERFORMER first becomes artist and
                // then albumArtist.
                target = when (target) {
                    "title" -> "album"
                    "artist" -> "albumArtist"
                    else -> target
                }
            }
            // GNRE is one-based. Store the equivalent zero-based genre index.
            val value = if (tag.key == "gnre") {
                // A non-numeric value or one outside 1..256 yields null and the tag is dropped;
                // for example, 13 is stored as 12. The check uses the raw key, so only the exact
                // lowercase spelling takes this path.
                tag.value.toIntOrNull()?.takeIf { it in 1..256 }?.minus(1)?.toString()
            } else tag.value
            // A null value adds nothing, so a rejected genre does not create an empty list for its
            // field.
            if (value != null) output.getOrPut(target) { mutableListOf() } += value
        }
        return output
    }

    /**
     * Only the parsed features are returned here; parser issues surface only through
     * diagnoseRiffFeatures.
     */
    fun riffFeatures(tags: List<Tag>): RiffFeatures = RiffFeatureParser.parse(tags).value

    /**
     * Parse ReplayGain, R128, iTunes Sound Check and reference loudness tags into [Gain] values,
     * reporting malformed values to [ctx].
     */
    fun gains(tags: List<Tag>, ctx: ParseContext? = null): List<Gain> {
        val output = mutableListOf<Gain>()
        for (tag in tags) {
            // Keys that match no branch produce neither a gain nor a diagnostic.
            val key = tag.key.uppercase(Locale.ROOT)
            val replayGain = Regex("REPLAYGAIN_(TRACK|ALBUM)_(GAIN|PEAK)").matchEntire(key)
            val r128Gain = Regex("R128_(TRACK|ALBUM)_GAIN").matchEntire(key)
            if (replayGain != null) {
                val decibels = replayGain.groupValues[2] == "GAIN"
                // A trailing dB suffix, in any case and with optional spaces, is stripped only for
                // gains, so "-6.5 dB" parses as -6.5 while a peak written with dB fails.
                val numeric = tag.value.trim().let { if (decibels) it.replace(Regex("(?i)\\s*dB$"), "") else it }
                val value = numeric.toDoubleOrNull()
                // Peaks are linear and must not be negative; gains may be.
                if (value == null || !value.isFinite() || (!decibels && value < 0)) {
                    ctx?.diagnostic("GAIN_INVALID", "Invalid $key", tag.location)
                    continue
                }
                output += Gain("replaygain",
                    replayGain.groupValues[1].lowercase(Locale.ROOT),
                    value,
                    if (decibels) "dB" else "linear",
                    tag.key, tag.value)
            } else if (r128Gain != null) {
                // Only plain signed integers are accepted, with no decimals or units.
                val rounded = tag.value.trim().takeIf { it.matches(Regex("[+-]?[0-9]+")) }
                    ?.toIntOrNull()
                // Values must fit the signed 16-bit range -32768..32767. For example, 512 becomes
                // +2.0 dB against the fixed -23 LUFS reference passed to Gain.
                if (rounded == null || rounded !in Short.MIN_VALUE..Short.MAX_VALUE) {
                    ctx?.diagnostic("GAIN_INVALID", "Invalid $key", tag.location)
                    continue
                }
                // The integer is a fixed-point dB value in steps of 1/256.
                output += Gain("r128", r128Gain.groupValues[1].lowercase(Locale.ROOT), rounded / 256.0,
                    "dB", tag.key, tag.value, -23.0, "LUFS")
            } else if (key == "ITUNNORM") {
                val words = tag.value.trim().split(Regex("\\s+"))
                // Each of the ten words must be exactly eight hex digits, or the whole tag is
                // rejected.
                if (words.size != 10 || words.any { !Regex("[0-9a-fA-F]{8}").matches(it) }) {
                    ctx?.diagnostic("SOUNDCHECK_INVALID", "Expected ten hexadecimal Sound Check words", tag.location)
                    continue
                }
                // The larger of the first two words is the scale, relative to 1000.
                val scale = maxOf(words[0].toLong(16),
                    words[1].toLong(16))
                // Eight hex digits always fit in a Long, so the scale cannot be negative; only a
                // zero scale reaches this branch, where log10 would be infinite.
                if (scale <= 0) {
                    ctx?.diagnostic("SOUNDCHECK_INVALID", "Zero Sound Check scale", tag.location)
                    continue
                }
                // The gain is -10·log10(scale/1000), so a scale of 2000 gives about -3.01 dB and
                // 500 about +3.01 dB. The scope is always track.
                output += Gain("soundcheck", "track", -10 * kotlin.math.log10(scale / 1000.0),
                    "dB", tag.key, tag.value)
            } else if (key == "REPLAYGAIN_REFERENCE_LOUDNESS" || key == "R128_REFERENCE_LOUDNESS") {
                // The unit group is optional and case-insensitive. It is kept as written, so "89
                // db" keeps "db", and a missing unit becomes "unspecified".
                val match = Regex("([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*(dB|LUFS)?", RegexOption.IGNORE_CASE)
                    .matchEntire(tag.value.trim())
                val value = match?.groupValues?.get(1)?.toDoubleOrNull()
                if (value == null || !value.isFinite()) {
                    ctx?.diagnostic("GAIN_INVALID", "Invalid $key", tag.location)
                    continue
                }
                // Scope comes from the key prefix alone, since these keys name no track or album
                // part.
                output += Gain("reference",
                    if (key.startsWith("R128")) "r128" else "replaygain",
                    value,
                    match!!.groupValues[2].ifEmpty { "unspecified" },
                    tag.key, tag.value)
            }
        }
        return output
    }

    /** Report RIFF feature parsing issues to [ctx], each message prefixed by [owner]. */
    internal fun diagnoseRiffFeatures(tags: List<Tag>, ctx: ParseContext, owner: String) =
        RiffFeatureParser.parse(tags).issues.forEach {
            // Each issue keeps its code and location; only the message gains the owner prefix.
            ctx.diagnostic(it.code, "$owner: ${it.message}", it.location)
        }
}
