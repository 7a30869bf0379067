/*
 * Builds spans by walking the sections backwards, while a map keeps for each source the begin of
 * the nearest later section. Each missing end takes that begin, and cancellation is checked once
 * per section.
 */
package link.roadio.cuetree

/**
 * Closes each open-ended span at the begin of the next section from the same source; the last section of a
 * source keeps an open end. A missing begin counts as 0.
 */
fun fragmentBounds(
    sections: List<Section>,
    sources: List<Int>,
    cancellation: Cancellation,
): List<Span> {
    require(sections.size == sources.size)
    val childBounds = LinkedHashMap<Int, Long>()
    val spans = sections.mapTo(mutableListOf(), Section::span)
    for (index in sections.indices.reversed()) {
        cancellation.check()
        val own = sections[index].span
        spans[index] = Span(own.beginUs, own.endUs ?: (childBounds[sources[index]]))
        // For example, sources [0, 0] with begins 10 and 25 and no ends give spans 10..25 and
        // 25..open.
        childBounds[sources[index]] = own.beginUs ?: 0L
    }
    return spans
}
