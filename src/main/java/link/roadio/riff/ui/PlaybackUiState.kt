/*
 * Stateless helpers that turn playback state into display text or a next value: a diagnostics
 * status line, chapter labels, reaction toggles, queue advancement and key formats. Each returns a
 * new value, so callers may apply them in any order.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId
import java.util.Locale

/**
 * Joins fields A, V, PTE, RG, genre with spaces, using "--" when a value is null; e.g. arousal
 * 0.42 alone gives "A 0.4 V -- PTE -- RG -- --/--". Locale.ROOT keeps a dot as the decimal
 * separator.
 */
fun playbackStatusLine(diagnostics: PlaybackDiagnosticsUiState): String {
    val valence = diagnosticValue("V", diagnostics.valence)
    val pte = diagnosticValue("PTE", diagnostics.pte)
    val replayGain = diagnostics.replayGainDb?.let { String.format(Locale.ROOT, "RG %.1f", it) } ?: "RG --"
    val genre = diagnostics.genre?.let { String.format(Locale.ROOT, "%.1f/%s", it.confidence, it.label) } ?: "--/--"
    return listOf(
        diagnosticValue("A", diagnostics.arousal),
        valence,
        pte,
        replayGain,
        genre,
    ).joinToString(" ")
}

private fun diagnosticValue(
    label: String,
    value: Float?,
): String = value?.let { String.format(Locale.ROOT, "%s %.1f", label, it) } ?: "$label --"

/**
 * With repeat on, the state is returned unchanged; otherwise playback stops with progress pinned
 * at 1.
 */
fun completedPlayback(state: NowPlayingUiState): NowPlayingUiState =
    if (state.repeat) state else state.copy(playing = false, positionFraction = 1f)

fun trackReactionKey(mediaId: MediaId): String = "track:${mediaId.hex()}"

fun isAudiobookOverrideKey(objectKey: String): Boolean {
    // The key must use one of three prefixes and have non-blank text after its first colon, so
    // "album:" and "track: " both fail.
    if (!(objectKey.startsWith("track:") || objectKey.startsWith("folder:") || objectKey.startsWith("album:"))) return false
    val sep = objectKey.indexOf(':')
    return sep >= 0 && objectKey.substring(sep + 1).isNotBlank()
}

fun currentChapterLabel(
    chapters: List<TocChapter>,
    positionMs: Long,
    durationMs: Long?,
): String? {
    // A malformed TOC (negative starts, not strictly increasing) yields no label.
    if (chapters.any { it.startMs < 0 }) return null
    if (chapters.zipWithNext().any { (first, second) -> first.startMs >= second.startMs }) return null
    // With a known duration, chapters starting at or after it are dropped.
    val visibleChapters = chapters.filter { durationMs == null || it.startMs < durationMs }
    // A single visible chapter (e.g. one chapter per file) is not shown as a chapter label.
    if (visibleChapters.size <= 1) return null

    // Picks the last chapter starting at or before the position, with negative positions read as
    // 0; a position before the first start falls back to index 0.
    val index =
        visibleChapters
            .indexOfLast { it.startMs <= positionMs.coerceAtLeast(0L) }
            .coerceAtLeast(0)
    // A missing or blank title becomes a 1-based number, e.g. index 2 gives "Chapter 3".
    return visibleChapters[index].title?.takeIf(String::isNotBlank) ?: "Chapter ${index + 1}"
}

fun nextReactionState(
    current: ReactionState,
    requested: Preference?,
    toggleBan: Boolean,
): ReactionState {
    // Requesting the preference already set clears it to NEUTRAL; a null request keeps it.
    val nextPreference =
        requested
            ?.let { if (current.preference == it) Preference.NEUTRAL else it }
            ?: current.preference
    return current.copy(
        preference = nextPreference,
        ownBanned = if (toggleBan) !current.ownBanned else current.ownBanned,
    )
}

fun nextQueueIndex(
    queueSize: Int,
    currentIndex: Int,
    repeat: Boolean,
): Int? {
    if (queueSize <= 0) return null
    // An out-of-range index is clamped first, e.g. size 3 and index 7 become 2, so the next index
    // is 0 with repeat and null without.
    val safeCurrent = currentIndex.coerceIn(0, queueSize - 1)
    val candidate = safeCurrent + 1
    return when {
        candidate < queueSize -> candidate
        repeat -> 0
        else -> null
    }
}
