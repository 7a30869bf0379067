/*
 * Derives chapters from one section table of a node, clipped to an occurrence's span; fragment
 * occurrences get none. Sections starting inside [begin, end) are kept, with starts made relative
 * to the span's begin and a title taken from the first title attribute value unless it is blank.
 */
@file:JvmName("CuetreePlaybackBindingsKt")

package link.roadio.riff.player.library

import link.roadio.cuetree.Node
import link.roadio.cuetree.NodeKind
import link.roadio.riff.ui.TocChapter

fun indexedChapters(
    source: Node,
    occurrence: Node = source,
): List<TocChapter> {
    if (occurrence.kind == NodeKind.FRAGMENT) return emptyList()
    // First table with several unreferenced, timed sections in strictly ascending order.
    val observation = source.tables.firstOrNull { table ->
        table.sections.size > 1 &&
            table.sections.all {
                it.reference == null && it.span.beginUs != null
            } &&
            table.sections.zipWithNext().all { (previous, current) ->
                previous.span.beginUs!! < current.span.beginUs!!
            }
    } ?: return emptyList()
    val rangeBegin = occurrence.span?.beginUs ?: 0L
    val rangeEnd = occurrence.span?.endUs
    val chapters = observation.sections.mapNotNull { section ->
        val begin = requireNotNull(section.span.beginUs)
        if (begin < rangeBegin || rangeEnd != null && begin >= rangeEnd) {
            return@mapNotNull null
        }
        // For example, a section at 125,500,000 µs in a span beginning at 120,000,000 µs gives
        // startMs 5500.
        val global = begin - rangeBegin
        TocChapter(
            startMs = global / 1000L,
            title = section.attributes["title"].orEmpty()
                .firstOrNull()
                ?.takeIf(String::isNotBlank),
        )
    }
    // Millisecond truncation can merge neighbours, so fewer than two chapters or any tie yields an
    // empty list.
    return if (chapters.size > 1 && chapters.zipWithNext().all { (a, b) -> a.startMs < b.startMs }) {
        chapters
    } else {
        emptyList()
    }
}
