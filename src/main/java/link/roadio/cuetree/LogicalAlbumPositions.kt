/*
 * Merges album fact positions that differ only by missing fields, separately for each snapshot
 * node id, and does all of this in the constructor. Indexes that share a node id are grouped by
 * identical position tuples. A group that extends no other group is a root. A non-root group is
 * folded into a root only when it extends exactly one root. representatives holds the first index
 * of each unmerged group in evidence.stable order, and claimed returns the members merged under
 * it.
 */
package link.roadio.cuetree

/**
 * Groups the album facts of each node id by position and merges every group whose position
 * extends exactly one root position into that root.
 */
internal class LogicalAlbumPositions(val evidence: AlbumEvidence) {
    /**
     * Keyed by representative index; each value holds the group plus any merged groups, sorted
     * stable.
     */
    private val aliases = mutableMapOf<Int, List<Int>>()
    val representatives: List<Int>

    init {
        val buckets = mutableListOf<Int>()
        evidence.facts.keys.groupBy { evidence.snapshot.nodes[it].id }.values.forEach { sourceIds ->
            evidence.cancellation.check()
            val groups = sourceIds.groupBy(::position).values
                .map { it.sortedWith(evidence.stable) }
            val roots = groups.filter { group -> groups.none { it !== group && extends(group.first(), it.first()) } }
            val probes = mutableSetOf<Int>()
            val merged = mutableMapOf<Int, MutableList<Int>>()
            groups.filterNot { it in roots }.forEach { probe ->
                // A non-root group is merged only when it extends a single root.
                val targets = roots.filter { extends(probe.first(), it.first()) }
                targets.singleOrNull()?.let { root ->
                    merged.getOrPut(root.first()) { mutableListOf() } += probe
                    probes += probe
                }
            }
            groups.forEach { group ->
                if (group.first() in probes) return@forEach
                val claimed = (group + merged[group.first()].orEmpty()).sortedWith(evidence.stable)
                buckets += group.first()
                aliases[group.first()] = claimed
            }
        }
        representatives = buckets.sortedWith(evidence.stable)
    }

    /**
     * Indexes without a bucket, including merged ones, claim only themselves.
     */
    fun claimed(index: Int): List<Int> = aliases[index] ?: listOf(index)

    /**
     * Slot order matters: extends treats slots 1, 2, 6 and 7 as optional.
     */
    private fun position(index: Int): List<Any?> {
        val fact = evidence.facts.getValue(index)
        return listOf(
            evidence.key(index), evidence.disc(index), fact.track, fact.title,
            fact.artist, fact.rawAa, fact.total, fact.discs
        )
    }

    /**
     * Example: a partial side with a null disc and all other slots equal extends the declared
     * side; the reverse does not.
     */
    private fun extends(partial: Int, declared: Int): Boolean {
        val partialPosition = position(partial)
        val declaredPosition = position(declared)
        return partialPosition.indices.all { i ->
            // Disc, track, total and disc count may be missing on the partial side.
            if (i == 1 || i == 2 || i == 6 || i == 7) {
                partialPosition[i] == null || partialPosition[i] == declaredPosition[i]
            } else {
                partialPosition[i] == declaredPosition[i]
            }
        }
    }
}
