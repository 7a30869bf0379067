/*
 * Splits album-tagged representative entries into album groups. groups() drops entries with a
 * blank album, buckets the rest by evidence.key and resolves each bucket into one or more groups,
 * each sorted by evidence.order. resolve accepts a whole bucket when resolveProof gives a
 * non-negative strength. Otherwise it builds seed candidates from shared tags and folders, scores
 * them and keeps the dominant ones. Each entry goes to its single strongest candidate, and
 * leftovers are attached to a group or clustered by completeLinkageGroups. Cancellation is checked
 * once per bucket and on every proof.
 */
package link.roadio.cuetree

internal class AlbumGrouping(
    private val evidence: AlbumEvidence,
    private val positions: LogicalAlbumPositions,
) {
    private val facts = evidence.facts
    private val cancellation = evidence.cancellation

    fun groups(): List<OrdinaryAlbumGroup> = positions.representatives.filterNot { facts.getValue(it).album.isBlank() }.groupBy(evidence::key).flatMap { candidate ->
        cancellation.check()
        resolve(candidate.value).map { group ->
            val ordered = group.sortedWith(evidence.order)
            OrdinaryAlbumGroup(ordered, evidence.title(ordered), evidence.agreed(ordered))
        }
    }

    /**
     * A bucket of one entry is returned unchanged, with no proof.
     */
    private fun resolve(input: List<Int>): List<List<Int>> {
        val releases = AlbumReleaseEvidence(evidence, input)
        val residual = AlbumResidualEvidence(evidence, releases)
        if (input.size == 1) return listOf(input)
        if (resolveProof(residual, input) >= 0) return listOf(input)
        // Seeds are: entries outside any collision, entries sharing a non-empty aa set, entries
        // sharing a non-empty artist set, entries with a year but no track or disc grouped by
        // year, and entries sharing a parent node.
        val seeds = mutableListOf<List<Int>>()
        val colliding = residual.colliding(input)
        seeds += input.filterNot(colliding::contains)
        seeds += input.groupBy { facts.getValue(it).aa }.filterKeys(Set<String>::isNotEmpty).values
        seeds += input.groupBy { facts.getValue(it).artist }.filterKeys(Set<String>::isNotEmpty).values
        seeds += input.filter { facts.getValue(it).let { fact -> fact.track == null && evidence.disc(it) == null && fact.year != null } }.groupBy { facts.getValue(it).year }.values
        seeds += input.groupBy { facts.getValue(it).node.parentId }.values
        // Seeds with the same members in another order count once.
        return seeds.distinctBy(List<Int>::toSet)
            .mapNotNull { candidate ->
                val strength = resolveProof(residual, candidate)
                // An empty seed scores -1, so single() is never reached for it. A one-entry seed
                // survives only when singleton accepts it.
                if (strength < 0 || candidate.size <= 1 && !singleton(candidate.single(), input, releases)) null else Candidate(candidate, strength)
            }.let { candidates ->
                // Drop candidates covered by a larger, at least as strong candidate
                candidates.filterNot { candidate ->
                    candidates.any { other -> other !== candidate && other.strength >= candidate.strength && other.sources.size > candidate.sources.size && other.sources.containsAll(candidate.sources) }
                }
            }
            .let { candidates ->
                // Strongest candidates each source belongs to
                val preferences = input.associateWith { source ->
                    candidates.filter { source in it.sources }.let { containing -> containing.filter { it.strength == containing.maxOfOrNull(Candidate::strength) } }
                }
                // A source stays with a candidate only if that candidate is its unique strongest
                // one, so a tie at the top leaves the source pending. The trimmed group must still
                // prove itself.
                val exclusive = candidates.mapNotNull { candidate ->
                    val sources = candidate.sources.filter { preferences.getValue(it).singleOrNull() == candidate }
                    candidate.takeIf { sources.isNotEmpty() && resolveProof(residual, sources) >= 0 && (sources.size > 1 || singleton(sources.single(), input, releases)) }?.copy(sources = sources)
                }.map(Candidate::sources).toMutableList()
                val pending = input.filterNot(exclusive.flatten().toSet()::contains)
                // For each pending source, the indices of exclusive groups it could join with a
                // valid proof. These are computed once, against the groups before any attachment.
                val attachments = pending.associateWith { source ->
                    exclusive.indices.filter { index -> resolveProof(residual, exclusive[index] + source) >= 0 }
                }
                exclusive.indices.forEach { index ->
                    val candidates = pending.filter { attachments.getValue(it) == listOf(index) }
                    if (candidates.isNotEmpty()) {
                        val attached = exclusive[index] + candidates
                        // If the combined group fails, sources flagged by colliding are dropped
                        // and the rest are tried once more.
                        if (resolveProof(residual, attached) >= 0) exclusive[index] = attached
                        else {
                            val collisions = residual.colliding(attached)
                            val compatible = candidates.filterNot(collisions::contains)
                            if (compatible.isNotEmpty() && resolveProof(residual, exclusive[index] + compatible) >= 0) exclusive[index] += compatible
                        }
                    }
                }
                // Linkage clusters still need a proof, or singleton approval when they have one
                // entry.
                exclusive += completeLinkageGroups(input.filterNot(exclusive.flatten().toSet()::contains), cancellation, residual::score).filter { group -> if (group.size > 1) resolveProof(residual, group) >= 0 else group.size == 1 && singleton(group.single(), input, releases) }
                exclusive
            }
    }

    // Strength of the evidence that the entries form one album, or -1 when they do not
    private fun resolveProof(evidence: AlbumResidualEvidence, list: List<Int>): Int {
        cancellation.check()
        if (list.isEmpty() || evidence.releaseConflict(list)) return -1
        val facts = list.map(facts::getValue)
        val distinct = facts.map(AlbumFact::aa).filter(Set<String>::isNotEmpty).distinct()
        // Strengths, highest first: 4 structural numbering, 3 one shared aa set, 2 one shared year
        // on untracked discless entries, 1 one shared non-empty artist, 0 all pairs linked.
        if (facts.none(AlbumFact::placeholderAlbum) && structural(list, evidence)) return 4
        // A placeholder album can only reach 0, and only when there are at least two entries.
        if (facts.any(AlbumFact::placeholderAlbum)) return if (evidence.allPairs(list) && list.size > 1) 0 else -1
        if (distinct.size > 1) return -1
        if (distinct.size == 1 && (facts.isEmpty() || facts.all { it.aa == distinct.single() })) return 3
        if (facts.size >= 2 && facts.all { it.track == null && this.evidence.disc(it.index) == null && it.year != null } && facts.map(AlbumFact::year).distinct().size == 1) return 2
        if (facts.size >= 2 && facts.map(AlbumFact::artist).distinct().singleOrNull()?.isNotEmpty() == true) return 1
        return if (list.size > 1 && evidence.allPairs(list)) 0 else -1
    }

    /**
     * Requires at least two entries, valid bounds, no collisions and a track on every entry. It
     * also requires at most one discs value, one total per disc and no track above it. For
     * example, tracks 3 and 5 of total 10 pass, while track 12 of total 10 fails.
     */
    private fun structural(group: List<Int>, residual: AlbumResidualEvidence): Boolean {
        if (group.size < 2) return false
        if (group.any { facts.getValue(it).boundsInvalid }) return false
        if (residual.colliding(group).isNotEmpty()) return false
        val facts = group.map(facts::getValue)
        if (facts.any { it.track == null }) return false
        if (facts.mapNotNull(AlbumFact::discs).distinct().size > 1) return false
        group.groupBy(evidence::disc).values.forEach { discFacts ->
            val totals = discFacts.mapNotNull { this.facts.getValue(it).total }.distinct()
            // track!! cannot fail, since entries without a track were rejected above.
            if (totals.size > 1 || totals.any { total -> discFacts.any { this.facts.getValue(it).track!! > total } }) return false
        }
        val contiguous = facts.all { it.total != null } || facts.all { it.discs != null && evidence.disc(it.index) != null && evidence.disc(it.index)!! <= it.discs!! }
        if (!contiguous) return false
        // At least two distinct (disc, track) positions are needed, so duplicates of one track do
        // not count.
        return group.map { evidence.disc(it) to this.facts.getValue(it).track }.distinct().size >= 2
    }

    /**
     * A lone entry counts as an album if it is not a placeholder. Without aa, it must also be
     * track 1 of total 1 with valid bounds. No other input entry may share its non-empty aa or
     * artist, unless releases.blocks separates the pair.
     */
    private fun singleton(index: Int, input: List<Int>, releases: AlbumReleaseEvidence): Boolean {
        val current = facts.getValue(index)
        if (current.placeholderAlbum || current.aa.isEmpty() && current.track != 1) return false
        if (current.aa.isEmpty() && (current.total != 1 || current.boundsInvalid)) return false
        return input.filterNot { it == index }.all { other ->
            val fact = facts.getValue(other)
            releases.blocks(index, other) || (current.aa.isEmpty() || current.aa != fact.aa) && (current.artist.isEmpty() || current.artist != fact.artist)
        }
    }

    /**
     * strength is the resolveProof result for sources, from 0 to 4.
     */
    private data class Candidate(val sources: List<Int>, val strength: Int)
}
