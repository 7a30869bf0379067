/*
 * Scores whether source indices can belong to one album, using each source's facts and the release
 * blocking held in the shared evidence. score compares two sources with fixed bonuses and
 * penalties. lowerBound gives a cheaper group-wide estimate. allPairs accepts a group when that
 * estimate reaches 65 and no release conflict exists, and otherwise falls back to scoring every
 * pair against 65. colliding finds sources whose track positions clash, and lowerBound charges 10
 * to any group that has them.
 */
package link.roadio.cuetree

internal class AlbumResidualEvidence(
    private val evidence: AlbumEvidence,
    private val releases: AlbumReleaseEvidence
) {
    // Pairwise affinity of two sources; negative infinity when they cannot share an album.
    fun score(a: Int, b: Int): Double {
        val first = evidence.facts.getValue(a)
        val second = evidence.facts.getValue(b)
        // Release blocking and two different non-empty aa values are vetoes, checked before any
        // bonus is added, so no amount of agreement elsewhere can outweigh them.
        if (releases.blocks(a, b)) return Double.NEGATIVE_INFINITY
        if (first.aa.isNotEmpty() && second.aa.isNotEmpty() && first.aa != second.aa) return Double.NEGATIVE_INFINITY

        var result = 0.0
        if (!first.placeholderAlbum && !second.placeholderAlbum) result += 40.0
        if (first.aa.isNotEmpty() && first.aa == second.aa) {
            result += 20.0
        } else if (first.rawAa.isNotEmpty() && first.rawAa == second.rawAa) {
            result += 3.0
        }
        if (first.artist.isNotEmpty() && first.artist == second.artist) result += 6.0
        // A year mismatch costs twice what a match earns; a missing year on either side adds
        // nothing either way.
        if (first.year != null && second.year != null) result += if (first.year == second.year) 6.0 else -12.0
        if (first.node.parentId == second.node.parentId || evidence.families.same(a, b)) result += 25.0
        if (first.genre.isNotEmpty() || second.genre.isNotEmpty()) {
            // Adds a fraction of 2 for the genres both sources share, relative to the size of
            // their combined genre collections; the guard above keeps the divisor from being zero.
            result += 2.0 * first.genre.intersect(second.genre).size / (first.genre + second.genre).size
        }
        if (first.comment.isNotEmpty() && second.comment.isNotEmpty()) {
            result += if (first.comment == second.comment) 3.0 else -2.0
        }

        val firstDisc = evidence.disc(a)
        val secondDisc = evidence.disc(b)
        // Bonus from matching disc/track structure, capped below.
        var structure = 0.0
        // Totals and track numbers are only compared when both sources resolve to the same disc,
        // including when both discs are null.
        if (firstDisc == secondDisc) {
            if (first.total != null && second.total != null) {
                // A matching total goes into the capped structure bonus, but a mismatch is charged
                // to result directly, so this penalty is never capped.
                if (first.total == second.total) structure += 8.0 else result -= 25.0
            }
            if (first.track != null && second.track != null) {
                when {
                    // The same track number on one disc coming from two different nodes counts as
                    // a clash.
                    first.track == second.track && first.node.id != second.node.id -> result -= 10.0
                    // Distinct track numbers that both fit within the shared total add structure,
                    // for example tracks 3 and 7 of 12.
                    first.track != second.track &&
                        first.total != null &&
                        first.total == second.total &&
                        requireNotNull(first.track) <= requireNotNull(first.total) &&
                        requireNotNull(second.track) <= requireNotNull(first.total) -> structure += 4.0
                }
            }
        }

        if (first.discs != null && second.discs != null) {
            if (first.discs == second.discs) structure += 5.0 else result -= 20.0
            // Different discs of the same set, for example discs 1 and 2 of 2, add structure.
            if (firstDisc != null && secondDisc != null &&
                firstDisc != secondDisc &&
                first.discs == second.discs &&
                maxOf(firstDisc, secondDisc) <= requireNotNull(first.discs)
            ) structure += 4.0
        }
        if (first.boundsInvalid || second.boundsInvalid) result -= 35.0
        // structure can reach 8+4+5+4=21, but it contributes at most 15.
        return result + structure.coerceAtMost(15.0)
    }

    // Group-wide score that never exceeds what every pair would score.
    fun lowerBound(group: List<Int>): Double {
        val facts = group.map { evidence.facts.getValue(it) }
        var result = 0.0
        if (facts.none { it.placeholderAlbum }) result += 40.0
        val aa = facts.map(AlbumFact::aa).distinct()
        when {
            aa.size == 1 && aa.single().isNotEmpty() -> result += 20.0
            // If aa holds one empty and one non-empty value, neither branch fires, so the group
            // gets no bonus and no veto.
            aa.count { it.isNotEmpty() } > 1 -> return Double.NEGATIVE_INFINITY
        }
        val rawAa = facts.map(AlbumFact::rawAa).distinct()
        if (aa.all { it.isEmpty() } && rawAa.size == 1 && rawAa.single().isNotEmpty()) result += 3.0
        val artists = facts.map(AlbumFact::artist).distinct()
        if (artists.size == 1 && artists.single().isNotEmpty()) result += 6.0
        val years = facts.mapNotNull(AlbumFact::year).distinct()
        when {
            years.size > 1 -> result -= 12.0
            // Mixed years cost 12 once for the whole group, not once per pair. The bonus needs
            // every member to have the same year.
            years.size == 1 && facts.all { it.year != null } -> result += 6.0
        }
        // Only a shared parent id earns this 25, because families are not consulted here as they
        // are in score.
        if (facts.map { it.node.parentId }.distinct().size == 1) result += 25.0
        val comments = facts.map(AlbumFact::comment).filter { it.isNotEmpty() }.distinct()
        when {
            comments.size > 1 -> result -= 2.0
            comments.size == 1 && facts.all { it.comment.isNotEmpty() } -> result += 3.0
        }
        // Members are grouped by disc, and a disc whose known totals disagree costs 25 once.
        val totals = group.groupBy(evidence::disc).values.any { members ->
            members.mapNotNull { evidence.facts.getValue(it).total }.distinct().size > 1
        }
        if (totals) result -= 25.0
        if (facts.mapNotNull(AlbumFact::discs).distinct().size > 1) result -= 20.0
        if (facts.any(AlbumFact::boundsInvalid)) result -= 35.0
        if (colliding(group).isNotEmpty()) result -= 10.0
        return result
    }

    // Sources whose disc/track position is claimed by more than one distinct node.
    fun colliding(group: List<Int>): Set<Int> {
        val tracked = group.filter { evidence.facts.getValue(it).track != null }
        val result = mutableSetOf<Int>()
        // A disc and track position claimed by more than one node id marks every source that
        // claims it.
        tracked.groupBy { evidence.disc(it) to evidence.facts.getValue(it).track }.values.forEach { members ->
            if (members.map { evidence.facts.getValue(it).node.id }.distinct().size > 1) result += members
        }
        // A source with no disc also collides with sources that have a disc and the same track
        // number when they come from different nodes. In that case every member with that track
        // number is marked.
        tracked.groupBy { evidence.facts.getValue(it).track }.values.forEach { members ->
            val withoutDisc = members.filter { evidence.disc(it) == null }
            val withDisc = members.filter { evidence.disc(it) != null }
            if (withoutDisc.isNotEmpty() && withDisc.isNotEmpty() &&
                (withoutDisc + withDisc).map { evidence.facts.getValue(it).node.id }.distinct().size > 1
            ) {
                result += members
            }
        }
        return result
    }

    fun allPairs(group: List<Int>): Boolean {
        // The cancellation check runs once per pair, so a long pairwise scan can be stopped.
        if (lowerBound(group) >= 65.0 && !releaseConflict(group)) return true
        for (first in group.indices) {
            for (second in first + 1 until group.size) {
                evidence.cancellation.check()
                if (score(group[first], group[second]) < 65.0) return false
            }
        }
        return true
    }

    fun releaseConflict(group: List<Int>): Boolean {
        // Takes the first member of each parent id and keeps only those that releases reports as
        // relevant. Members sharing a parent are therefore never tested against each other for
        // blocking.
        val representatives = group.groupBy { evidence.facts.getValue(it).node.parentId }
            .mapNotNull { it.value.firstOrNull() }
            .filter(releases::relevant)
        for (first in representatives.indices) {
            for (second in first + 1 until representatives.size) {
                evidence.cancellation.check()
                if (releases.blocks(representatives[first], representatives[second])) return true
            }
        }
        return false
    }
}
