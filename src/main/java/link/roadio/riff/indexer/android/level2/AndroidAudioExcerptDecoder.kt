/*
 * Chooses where excerpts start for level-two audio analysis and how many bytes each decoded PCM
 * sample takes. Windows are 10 s for the AI excerpt and 20 s for loudness.
 */
package link.roadio.riff.indexer.android.level2

import android.media.AudioFormat

internal const val LEVEL2_AI_EXCERPT_US: Long = 10_000_000L
internal const val LEVEL2_LOUDNESS_WINDOW_US: Long = 20_000_000L

internal fun level2RequestedWindowUs(needsLoudness: Boolean): Long =
    if (needsLoudness) LEVEL2_LOUDNESS_WINDOW_US else LEVEL2_AI_EXCERPT_US

fun decoderPcmBytesPerSample(encoding: Int): Int = when (encoding) {
    AudioFormat.ENCODING_PCM_16BIT -> 2
    AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
    AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 4
    else -> throw IllegalArgumentException("Unsupported decoder PCM encoding: $encoding")
}

/** Excerpts centred at a quarter, half and three quarters of the duration. */
fun level2BaseWindowStarts(durationUs: Long): List<Long> {
    require(durationUs > 0L)
    // For durations shorter than one excerpt this is 0, so every start clamps to 0 and the list
    // keeps three equal values.
    val latestStart = maxOf(0L, durationUs - LEVEL2_AI_EXCERPT_US)
    return listOf(0.25, 0.5, 0.75).map {
        ((durationUs * it).toLong() - LEVEL2_AI_EXCERPT_US / 2L).coerceIn(0L, latestStart)
    }
}

/** Up to three starts, each one loudness window later, capped at [latestStartUs]. */
fun level2RetryWindowStarts(initialStartUs: Long, latestStartUs: Long): List<Long> {
    require(initialStartUs >= 0L && latestStartUs >= 0L)
    // For initial 0 and latest 30 s, this gives 0, 20 s and 30 s. Capped duplicates are dropped,
    // so initial and latest both at 50 s give only 50 s.
    return (0 until 3)
        .map { minOf(initialStartUs + it * LEVEL2_LOUDNESS_WINDOW_US, latestStartUs) }
        .distinct()
}
