/*
 * Splits album groups and loose sources into groups kept as ordinary albums, per-artist baskets
 * and one global list of singles. collect first picks candidate groups (short groups, set-like or
 * live-electronic groups, or version-heavy groups), then builds claim keys from the owners of the
 * remaining substantial groups and from owners of three or more candidates. Each candidate group
 * and each unclaimed source is then routed to the basket of one matching claim or to the global
 * list, and sources that count as protected are dropped. Book detection is cached per source index
 * for the lifetime of the instance.
 */
package link.roadio.cuetree

import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast

/** Classifies parsed source objects into raw ordinary, personal bag, and global singles. */
internal class SinglesClassifier(
    private val snapshot: Snapshot,
    private val evidence: AlbumEvidence,
    private val genres: GenreResolver,
) {
    private val vocabulary = evidence.vocabulary
    private val nodes = snapshot.nodes
    /**
     * Remembers book() per source index so repeated protection checks skip the ancestor walk; it
     * is never cleared.
     */
    private val bookCache = LinkedHashMap<Int, Boolean>()

    /**
     * ordinary holds the groups that were not selected as candidates; personal and global hold
     * source indices already put in their final order.
     */
    data class Result(
        val ordinary: List<OrdinaryAlbumGroup>,
        val personal: List<Basket>,
        val global: List<Int>,
    )

    /**
     * key is the sorted canonical credit that owns the basket, and display holds one raw spelling
     * for each entry of key.
     */
    data class Basket(
        val key: List<String>,
        val display: List<String>,
        val sources: List<Int>,
    )

    /**
     * Builds a Result from the groups and the leftover sources: candidates and unclaimed sources
     * each go through route, and everything else stays ordinary.
     */
    fun collect(groups: List<OrdinaryAlbumGroup>, unclaimed: List<Int>): Result {
        val selectedGroups = groups.filter { candidate(it) }.toSet()
        val selected = selectedGroups.map { group ->
            Selection(group, owner(group.sources), common(group.sources))
        }
        val remaining = groups.filterNot { it in selectedGroups }
        val substantialOwners = remaining.filter { substantial(it) }
            .mapNotNull { owner(it.sources)?.key }.toSet()
        // The + joins substantialOwners with the whole chain after it, so a claim is either a
        // substantial owner or an owner of at least three selected groups.
        val claims = substantialOwners + selected
            .mapNotNull { it.owner?.key }
            .groupingBy { it }
            .eachCount()
            .filterValues { it >= 3 }
            .keys

        val personal = LinkedHashMap<List<String>, MutableList<List<Int>>>()
        val global = mutableListOf<List<Int>>()
        val displays = LinkedHashMap<List<String>, MutableList<List<String>>>()
        // Sends one batch of sources to a personal basket or to global; a batch with any protected
        // source is left out of every output.
        fun route(
            sources: List<Int>,
            credit: Credit?,
            witnesses: Set<List<String>>,
        ) {
            evidence.cancellation.check()
            if (sources.any { protectedSource(it) }) return
            val substantialHits = witnesses.intersect(substantialOwners)
            val claimHits = witnesses.intersect(claims)
            // A credit or a single witness among substantial owners comes first; two or more
            // substantial witnesses make the owner ambiguous and send the batch to global. Only
            // when there are no substantial witnesses are the wider claims tried.
            val substantialClaim = when {
                credit != null && credit.key in substantialOwners -> credit.key
                substantialHits.size == 1 -> substantialHits.single()
                substantialHits.isNotEmpty() -> null
                credit != null && credit.key in claims -> credit.key
                claimHits.size == 1 -> claimHits.single()
                else -> null
            }
            if (substantialClaim == null || sources.any { book(it) }) {
                global += sources
                return
            }
            // Batches are appended as whole lists so ordered can keep each batch together.
            personal.getOrPut(substantialClaim) { mutableListOf() } += sources
            displays.getOrPut(substantialClaim) { mutableListOf() } += display(substantialClaim, sources)
        }
        selected.forEach { selection ->
            route(
                selection.group.sources,
                selection.owner,
                selection.witnesses,
            )
        }
        unclaimed.forEach { source ->
            val sources = listOf(source)
            // A single source is judged by its own owner and its own witness credits.
            route(sources, owner(sources), common(sources))
        }

        // Sorts batches by the canonical album and title of their first source, with the node id
        // as a tie-breaker, then flattens them, so sources inside a batch keep their order.
        fun ordered(sourceGroups: List<List<Int>>): List<Int> = sourceGroups.sortedWith(
            compareBy(
                { nodes[it.first()].attributes.first("album").orEmpty().canonical() },
                { nodes[it.first()].attributes.first("title").orEmpty().canonical() },
                { nodes[it.first()].id.hi },
                { nodes[it.first()].id.lo },
            ),
        ).flatten()

        // Baskets are sorted by key joined with NUL, and the display with the smallest joined form
        // is chosen, so the result does not depend on the order of input.
        return Result(
            ordinary = remaining,
            personal = personal.entries.sortedBy { it.key.joinToString("\u0000") }.map { (key, sources) ->
                Basket(
                    key = key,
                    display = displays.getValue(key).minWith(compareBy { it.joinToString("\u0000") }),
                    sources = ordered(sources),
                )
            },
            global = ordered(global),
        )
    }

    /**
     * A source is protected when it lacks base identity, has tables, or is a book.
     */
    private fun protectedSource(source: Int): Boolean =
        !snapshot.nodes[source].baseIdentity || snapshot.nodes[source].tables.isNotEmpty() || book(source)

    /**
     * Decides whether a group is a singles candidate; each test returns as soon as it can decide.
     */
    private fun candidate(group: OrdinaryAlbumGroup): Boolean {
        evidence.cancellation.check()
        if (group.sources.any { protectedSource(it) }) return false
        // One to three sources, each with a known duration under 600,000,000 in durationUs units,
        // are accepted without checking credits.
        if (
            group.sources.size in 1..3 &&
            group.sources.all { duration(it)?.let { value -> value < 600_000_000L } == true }
        ) return true
        val credit = owner(group.sources) ?: return false
        if (credit.key.isEmpty()) return false
        val title = group.title.canonical()
        val electronicGroup = group.sources.all { source ->
            val ids = genreIds(snapshot.nodes[source])
            ids.any { it in evidence.vocabulary.liveGenreIds } &&
                ids.any { it in evidence.vocabulary.electronicGenreIds }
        }
        // A set marker in the canonical title, or every source carrying both a live and an
        // electronic genre id, is enough once an owner is found.
        if (vocabulary.setMarker.containsMatchIn(title) || electronicGroup) return true
        // The last route needs 4 to 16 sources that form one complete disc.
        if (group.sources.size !in 4..16 || !complete(group.sources, true)) return false
        val titles = group.sources.map { snapshot.nodes[it].attributes.first("title").orEmpty() }
        val bases = titles.map { versionBase(it, vocabulary) }
        // Every base must be a real title, at least one title must have had a version suffix
        // removed, no more than three distinct bases may appear, and all titles must share the
        // same list of protected-pattern matches.
        return bases.all { it.first.isNotBlank() && !vocabulary.genericTitle(it.first) } &&
            bases.any { it.second } &&
            (bases.map { it.first }.distinct().size <= 3 &&
                titles.map { title -> vocabulary.`protected`.findAll(title.canonical()).map { it.value }.toList() }
                    .distinct().size == 1)
    }

    /**
     * A group is substantial when it has seven or more sources, or four to six sources whose known
     * durations add up to at least 1,800,000,000. In both cases the numbering must also be
     * complete across discs.
     */
    private fun substantial(group: OrdinaryAlbumGroup): Boolean {
        if (vocabulary.placeholderAlbum(group.title)) return false
        if (group.sources.any { protectedSource(it) }) return false
        val durations = group.sources.map(::duration)
        when {
            group.sources.size >= 7 -> Unit
            group.sources.size < 4 -> return false
            durations.any { it == null } -> return false
            durations.sumOf { it ?: 0L } < 1_800_000_000L -> return false
        }
        return complete(group.sources, false)
    }

    /**
     * Checks that the track (and, when singleDisc is false, disc) numbering covers the group
     * exactly. Any source without facts fails the check.
     */
    private fun complete(sources: List<Int>, singleDisc: Boolean): Boolean {
        val facts = sources.map { evidence.facts[it] ?: return false }
        if (facts.any { it.boundsInvalid }) return false
        val ordinaryDisc = sources.map(evidence::disc)
        // In single-disc mode a second disc number or any declared disc count above one fails.
        if (singleDisc && (ordinaryDisc.filterNotNull().distinct().size > 1 || facts.any { (it.discs ?: 1) > 1 })) {
            return false
        }
        val factDiscs = facts.mapNotNull { it.discs }.distinct()
        if (factDiscs.size > 1) return false
        val discTotal = factDiscs.singleOrNull()
        val ordinaryNumbers = ordinaryDisc.filterNotNull().distinct().sorted()
        if (!singleDisc && ordinaryNumbers.isNotEmpty()) {
            if (ordinaryDisc.any { it == null }) return false
            // Disc numbers must run 1..n with no gap; for example discs {1,3} fail because [1,3]
            // is not [1,2].
            if (ordinaryNumbers != (1..ordinaryNumbers.size).toList()) return false
            if (discTotal != null && discTotal != ordinaryNumbers.size) return false
        }
        // Without disc numbers, a declared disc count above one means discs are missing.
        if (ordinaryNumbers.isEmpty() && (discTotal ?: 1) > 1) return false
        // When singleDisc is false, sources with no disc number all fall under the null key and
        // form one group.
        val totalGroups =
            if (singleDisc) listOf(sources) else sources.groupBy(evidence::disc).values
        totalGroups.forEach { discGroup ->
            val numbers = discGroup.map { evidence.facts.getValue(it).track }
            // Track numbers sorted with nulls last must equal 1..size, so any missing track number
            // fails; for example tracks 2,1,3 on a three-source disc pass.
            if (numbers.sortedWith(nullsLast()) != (1..discGroup.size).toList()) return false
            discGroup.forEach { source ->
                val total = evidence.facts.getValue(source).total
                // A declared track total must match the number of sources on that disc.
                if (total != null && total != discGroup.size) return false
            }
        }
        return true
    }

    /**
     * Missing, non-numeric, zero or negative values become null.
     */
    private fun duration(source: Int): Long? = snapshot.nodes[source].sourceEvidence.first("cuetree.durationUs")
        ?.toLongOrNull()?.takeIf { it > 0L }

    /**
     * A source is a book if its own media kind, content kind, .m4b name or spoken genre says so,
     * or if a root node in its parent chain has media kind 2.
     */
    private fun book(source: Int): Boolean {
        bookCache[source]?.let { return it }
        val node = snapshot.nodes[source]
        var value = false
        if (
            node.attributes.first("mediaKind") == "2" ||
            node.sourceEvidence.first("cuetree.contentKind") == "book" ||
            node.name.endsWith(".m4b", ignoreCase = true) ||
            genreIds(node).any { it in evidence.vocabulary.spokenGenreIds }
        ) value = true
        else {
            // A root ancestor with the audiobook media kind also marks the source as a book.
            var current: Int? = source
            // The walk starts at the source itself and continues until parentOf returns null.
            while (current != null) {
                val ancestor = snapshot.nodes[current]
                if (
                    ancestor.isRoot &&
                    ancestor.attributes.first("mediaKind") == "2"
                ) value = true
                current = snapshot.parentOf(current)
            }
        }
        bookCache[source] = value
        return value
    }

    /**
     * Tries albumArtist first and then artist. A key counts only when every source yields the same
     * eligible credit, so any disagreement, or no eligible credit at all, moves on to the next
     * key.
     */
    private fun owner(sources: List<Int>): Credit? = listOf("albumArtist", "artist").firstNotNullOfOrNull { key ->
        fun eligibleCredit(values: List<String>): List<String>? =
            credit(values)?.takeIf {
                it.any { credit ->
                    credit !in evidence.vocabulary.genericArtists &&
                        credit !in evidence.vocabulary.placeholderArtists &&
                        credit !in evidence.vocabulary.placeholderAlbumArtists
                }
            }
        // A uniform null still leaves a single distinct value, which yields null and so tries the
        // next key.
        sources.map { snapshot.nodes[it].attributes[key].orEmpty().let(::eligibleCredit) }.distinct().singleOrNull()
            ?.let { Credit(it, display(it, sources)) }
    }

    /**
     * Returns the credits that every source names in albumArtist or artist. A credit counts only
     * if at least one of its names is not generic or a placeholder; an empty source list gives an
     * empty set.
     */
    private fun common(sources: List<Int>): Set<List<String>> = sources.map { source ->
        val attributes = snapshot.nodes[source].attributes
        fun eligible(key: String): List<String>? = credit(attributes[key].orEmpty())?.takeIf {
            it.any { credit ->
                credit !in evidence.vocabulary.genericArtists &&
                    credit !in evidence.vocabulary.placeholderArtists &&
                    credit !in evidence.vocabulary.placeholderAlbumArtists
            }
        }
        listOfNotNull(eligible("albumArtist"), eligible("artist")).toSet()
    }.reduceOrNull { intersection, next -> intersection.intersect(next) } ?: emptySet()

    /**
     * For each canonical name, picks the smallest raw albumArtist or artist value that
     * canonicalises to it, or the canonical name if none does.
     */
    private fun display(key: List<String>, sources: List<Int>): List<String> = key.map { canonical ->
        sources.flatMap {
            val attributes = snapshot.nodes[it].attributes
            attributes["albumArtist"].orEmpty() + attributes["artist"].orEmpty()
        }.filter { it.canonical() == canonical }.minOrNull() ?: canonical
    }

    /**
     * Combines numeric genreId values with dictionary ids resolved from genre names, and ignores
     * values that cannot be read or resolved.
     */
    private fun genreIds(node: Node): Set<Long> = (
        node.attributes["genreId"].orEmpty().mapNotNull(String::toLongOrNull) +
            node.attributes["genre"].orEmpty().mapNotNull { genres.resolve(it)?.dictionaryId }
        ).toSet()

    companion object {
        private val BRACKET = Regex("""\s*[\(\[]([^()\[\]]+)[\)\]]\s*$""")
        private val DASH = Regex("""\s+[-–—]\s+""")

        // Canonicalises, drops blanks, removes duplicates and sorts, so the same credit in any
        // order or spelling gives one key. An empty result becomes null.
        fun credit(values: List<String>): List<String>? =
            values.map(String::canonical).filter(String::isNotBlank).distinct().sorted().takeIf { it.isNotEmpty() }

        // Repeatedly removes a trailing bracketed or dash-separated suffix that the version
        // pattern matches and the protected pattern does not. It returns the remaining base and
        // whether anything was removed.
        fun versionBase(title: String, vocabulary: CatalogVocabulary): Pair<String, Boolean> {
            var base = title.canonical()
            val original = base
            while (true) {
                // The regex also accepts mismatched pairs such as "(x]", so the closing character
                // must match the opening one.
                val bracket = BRACKET.find(base)?.takeIf { match ->
                    match.value.trim().let {
                        (it.first() == '(' && it.last() == ')') || (it.first() == '[' && it.last() == ']')
                    }
                }
                // A dash split is tried only when there is no bracketed suffix, and only the last
                // dash is used.
                val dash = if (bracket == null) DASH.findAll(base).lastOrNull() else null
                val suffix = bracket?.groupValues?.get(1) ?: dash?.let { base.substring(it.range.last + 1) } ?: break
                if (
                    suffix.any { it in "()[]" } ||
                    !vocabulary.version.containsMatchIn(suffix) ||
                    vocabulary.`protected`.containsMatchIn(suffix)
                ) break
                // bracket or dash is non-null here because suffix was found through one of them;
                // cutting at the match start removes the separator and its spaces.
                base = base.substring(0, (bracket?.range ?: dash?.range)!!.first).trimEnd()
            }
            return base to (base != original)
        }
    }

    private data class Credit(val key: List<String>, val display: List<String>)
    /**
     * Keeps a candidate group with its owner credit and the credits common to all of its sources,
     * which route uses as witnesses.
     */
    private data class Selection(
        val group: OrdinaryAlbumGroup,
        val owner: Credit?,
        val witnesses: Set<List<String>>,
    )
}
