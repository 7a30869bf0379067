/*
 * Picks a window of at most limit queue positions centred on the current one and clamped to the
 * queue bounds.
 */
@file:JvmName("AndroidAutoCatalogKt")

package link.roadio.riff.player.auto

import kotlin.math.max
import kotlin.math.min

fun androidAutoQueueWindow(size: Int, current: Int, limit: Int = AndroidAutoCatalog.MAX_CHILDREN - 9): IntRange {
    require(size >= 0 && limit > 0)
    if (size == 0) return IntRange.EMPTY
    // For size 100, current 98, limit 41: 98 - 20 = 78, clamped to 59, giving 59 until 100.
    val start = current.coerceIn(0, size - 1).minus(limit / 2).coerceIn(0, max(0, size - limit))
    return start until min(size, start + limit)
}
