/*
 * Clusters track ids by merging groups bottom-up. Each group starts as one track, and on each
 * round the pair with the highest complete-linkage score is merged. Clustering stops once no
 * available pair reaches 65. The edge helper computes that score as the weakest score between any
 * track of one group and any track of the other. Before a merge, every group tied at the best
 * score must score at least 65 with every other.
 */
package link.roadio.cuetree

import kotlin.math.max
import kotlin.math.min

internal fun completeLinkageGroups(
    tracks: List<Int>,
    cancellation: Cancellation,
    score: (Int, Int) -> Double,
): List<List<Int>> {
    // Groups are mutated in place, and the same list is returned at the end.
    val groups = tracks.map { mutableListOf(it) }.toMutableList()

    while (true) {
        // Exclusions reset after every merge, so groups set aside in one round compete again in
        // the next.
        val unavailable = mutableSetOf<Int>()
        var best: Pair<Int, Int>? = null

        while (best == null) {
            var threshold = Double.NEGATIVE_INFINITY
            for (left in groups.indices) {
                for (right in left + 1 until groups.size) {
                    if (left !in unavailable && right !in unavailable) {
                        threshold = max(threshold, groups.edge(left, right, cancellation, score))
                    }
                }
            }

            // This also stops when fewer than two groups remain available, because the threshold
            // then stays negative infinity.
            if (threshold < 65.0) break

            search@ for (left in groups.indices) {
                if (left in unavailable) continue
                for (right in left + 1 until groups.size) {
                    if (right in unavailable) continue
                    // Exact equality works here because the threshold was taken from these same
                    // edge values.
                    if (groups.edge(left, right, cancellation, score) != threshold) continue

                    // For example, if A-B and B-C both score 70, C joins the members, so A-C must
                    // also reach 65 before A and B can merge.
                    val members = groups.indices.filter { index ->
                        index !in unavailable &&
                            (
                                index == left ||
                                    index == right ||
                                    groups.edge(left, index, cancellation, score) == threshold ||
                                    groups.edge(right, index, cancellation, score) == threshold
                                )
                    }

                    // Merge only if every pair among the tied groups scores at least 65.
                    val clique = members.indices.all { first ->
                        (first + 1 until members.size).all { second ->
                            groups.edge(members[first], members[second], cancellation, score) >= 65.0
                        }
                    }

                    if (clique) {
                        best = left to right
                        break@search
                    }
                }
            }

            if (best == null) {
                // No tied pair qualified: exclude all groups tied at this score and search again.
                val failedPairs = mutableSetOf<Int>()
                for (left in groups.indices) {
                    for (right in left + 1 until groups.size) {
                        if (left !in unavailable && right !in unavailable &&
                            groups.edge(left, right, cancellation, score) == threshold
                        ) {
                            failedPairs += left
                            failedPairs += right
                        }
                    }
                }
                unavailable += failedPairs
            }
        }

        // A null best means the inner loop broke below 65, so the clustering is final.
        val pair = best ?: return groups
        groups[pair.first].addAll(groups[pair.second])
        // pair.second is always greater than pair.first, so removing it leaves the merged group's
        // index unchanged.
        groups.removeAt(pair.second)
    }
}

private fun List<MutableList<Int>>.edge(
    left: Int,
    right: Int,
    cancellation: Cancellation,
    score: (Int, Int) -> Double,
): Double {
    var result = Double.POSITIVE_INFINITY
    for (leftTrack in this[left]) {
        for (rightTrack in this[right]) {
            // Cancellation is checked before every score call, so even a single large edge can be
            // interrupted.
            cancellation.check()
            result = min(result, score(leftTrack, rightTrack))
        }
    }
    return result
}
