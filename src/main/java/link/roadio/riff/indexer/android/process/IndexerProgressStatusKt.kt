/*
 * Formats and shortens progress status text. formatIndexerProgress gives a count-only line when
 * the total is unknown and a completed-of-total line otherwise. Both show the rate to one decimal
 * with Locale.ROOT, so digits and separators do not vary by device. boundedStatusPart trims text
 * to a limit and appends an ellipsis.
 */
@file:JvmName("IndexerProgressStatusKt")

package link.roadio.riff.indexer.android.process

import java.text.BreakIterator
import java.util.Locale

internal fun formatIndexerProgress(
    stage: String,
    completed: Long,
    total: Long?,
    ratePerSecond: Double,
    unit: String,
    countUnit: String = unit,
): String {
    require(stage.isNotBlank())
    require(completed >= 0L)
    require(total == null || total >= 0L)
    require(ratePerSecond.isFinite() && ratePerSecond >= 0.0)
    require(unit.isNotBlank())
    // Example with total 50: "Analyzing audio: 3 / 50 tracks | 1.5 tracks/s".
    return if (total == null) {
        "%s: %d checked | %.1f %s/s".format(
            Locale.ROOT,
            stage,
            completed,
            ratePerSecond,
            unit,
        )
    } else {
        "%s: %d / %d %s | %.1f %s/s".format(
            Locale.ROOT,
            stage,
            completed,
            total,
            countUnit,
            ratePerSecond,
            unit,
        )
    }
}

// Cuts at a character boundary so combined characters stay whole.
internal fun String.boundedStatusPart(limit: Int): String {
    require(limit > 0)
    if (length <= limit) return this
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(this)
    // preceding returns a boundary strictly before limit, so with the ellipsis the result never
    // exceeds limit characters.
    val boundary = iterator.preceding(limit).coerceAtLeast(0)
    return substring(0, boundary) + "…"
}
