/*
 * Decides whether sources in two different folders must be kept out of one release. At
 * construction, sources are grouped by parent folder into contexts. relevant reports whether a
 * source's folder carries usable evidence, and blocks compares two folders.
 */
package link.roadio.cuetree

internal class AlbumReleaseEvidence(
    private val evidence: AlbumEvidence,
    sources: List<Int>,
) {
    /**
     * Every index in sources must have an entry in evidence.facts, or getValue throws.
     */
    private val contexts = sources.groupBy { evidence.facts.getValue(it).node.parentId }.mapValues { (_, values) ->
        val facts = values.map { evidence.facts.getValue(it) }
        val slots = values.filter { evidence.facts.getValue(it).track != null }
            .groupBy { evidence.facts.getValue(it).track!! }
        // Needs at least two files, all numbered, with valid bounds and no repeated track number,
        // so tracks 1, 2, 2 fail.
        val coherent = facts.size >= 2 &&
            facts.all { it.track != null && !it.boundsInvalid } &&
            slots.values.all { it.size == 1 }
        // An empty aa falls back to artist.
        val albumArtists = facts.map { it.aa.ifEmpty { it.artist } }.distinct()
        Context(
            members = values,
            slots = slots,
            // Totals are only required when the folder lacks one shared, non-empty album artist set.
            coherent = coherent &&
                ((albumArtists.size == 1 && albumArtists.single().isNotEmpty()) ||
                    facts.all { it.total != null }),
            single = facts.size == 1 && facts.single().track == 1 && facts.single().total == 1,
        )
    }

    fun relevant(index: Int): Boolean {
        // The folder's index must have been among the constructor's sources.
        val context = contexts.getValue(evidence.facts.getValue(index).node.parentId)
        return context.coherent || context.single
    }

    fun blocks(a: Int, b: Int): Boolean {
        val left = evidence.facts.getValue(a)
        val right = evidence.facts.getValue(b)
        if (left.node.parentId == right.node.parentId) return false
        // Matching families on different discs are never treated as a conflict.
        if (evidence.families.same(a, b) && evidence.disc(a) != evidence.disc(b)) return false
        val leftContext = contexts.getValue(left.node.parentId)
        val rightContext = contexts.getValue(right.node.parentId)
        // Two single-track folders with differing non-empty titles block.
        if (
            leftContext.single &&
            rightContext.single &&
            left.title.isNotEmpty() &&
            right.title.isNotEmpty() &&
            left.title != right.title &&
            left.node.id != right.node.id
        ) return true
        if (!leftContext.coherent || !rightContext.coherent) return false
        var contradictions = 0
        // Counts track numbers that both folders use with overlapping discs and different nodes. A
        // second such slot blocks, for example when both hold tracks 1 and 2 on disc 1.
        for ((slot, leftSlot) in leftContext.slots) {
            val rightSlot = rightContext.slots[slot] ?: continue
            if (
                leftSlot.any { first ->
                    rightSlot.any { second ->
                        overlap(first, second) &&
                            evidence.facts.getValue(first).node.id != evidence.facts.getValue(second).node.id
                    }
                }
            ) {
                contradictions += 1
                if (contradictions >= 2) return true
            }
        }
        return false
    }

    /**
     * An unknown disc on either side counts as an overlap.
     */
    private fun overlap(a: Int, b: Int): Boolean {
        val disc = evidence.disc(a)
        val other = evidence.disc(b)
        return disc == null || other == null || disc == other
    }

    private data class Context(
        val members: List<Int>,
        val slots: Map<Int, List<Int>>,
        val coherent: Boolean,
        val single: Boolean,
    )
}
