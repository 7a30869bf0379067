/*
 * Precomputes per-row A–Z group sequences for one section list, then filters that list against
 * queries. Each snapshot reports the rows matching the applied steps, the rows matching the draft,
 * and counts of the group that follows the draft in each row.
 */
package link.roadio.riff.ui

/** Immutable preprocessing tied to the original section list identity. */
internal class AzPreparedSection(
    val source: List<BrowserItem>,
) {
    init {
        (source as? BrowserRows)?.prepare()
    }

    private val ignoreArticles = source.getOrNull(0)?.ignoreLeadingArticles == true

    /**
     * Computed eagerly during construction; the article setting for every row comes from the first
     * row, and an empty list uses false.
     */
    private val keys = source.indices.map { index ->
        checkAzCancellation()
        val name = browseComparisonName(rowKey(source, index).comparisonName, ignoreArticles)
        normalizedGraphemes(name).map { classifyAzGrapheme(it) }
    }

    private val hasActionTier by lazy { source.indices.any { rowKey(source, it).actionTier } }

    fun snapshot(query: AzSearchQuery): AzSearchSnapshot {
        // A query built over an equal but different list is rejected.
        require(query.source === source)
        val visibleIndices = mutableListOf<Int>()
        val draftIndices = mutableListOf<Int>()
        val steps = linkedMapOf<AzGroup, Int>()
        val draft = query.draft ?: query.applied
        source.indices.forEach { sourceIndex ->
            checkAzCancellation()
            val itemKeys = keys[sourceIndex]
            if (azKeyMatches(itemKeys, query.applied)) visibleIndices += sourceIndex
            if (azKeyMatches(itemKeys, draft)) {
                draftIndices += sourceIndex
                // With draft [ABC], a row whose groups are [ABC, DEF] counts DEF once; a row with
                // no further group adds nothing.
                itemKeys.getOrNull(draft.size)?.let { nextLetter ->
                    steps[nextLetter] = (steps[nextLetter] ?: 0) + 1
                }
            }
        }
        return AzSearchSnapshot(
            query = query,
            visibleItems = selectRows(source, visibleIndices.toIntArray()),
            draftItems = selectRows(source, draftIndices.toIntArray()),
            resultCounts = steps.toMap(),
            hasActionTier = hasActionTier,
        )
    }
}
