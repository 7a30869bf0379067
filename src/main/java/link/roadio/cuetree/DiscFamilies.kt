/*
 * Builds every disc family once, when constructed, from the snapshot and the album facts keyed by
 * track index, then answers lookups through read-only maps. The constructor turns each directory
 * that holds tracks into (template, ordinal) candidates and keeps those that its tracks' disc tags
 * allow. It groups them by parent and template, then fills directory-keyed family ids and ordinals
 * and track-keyed album keys and titles. The query methods map a track index to its fact's parent
 * directory and read those maps.
 */
package link.roadio.cuetree

/**
 * Groups sibling directories whose names differ only in a disc number into disc families.
 *
 * A directory is matched by a marked disc number or, when its name has no disc word, by any
 * plain number in its name. The disc tags of the tracks inside must agree with that number.
 * Directories that would fit more than one family are left out. A shared album title is only
 * derived when every tagged track yields the same base once a trailing disc marker with the
 * directory's ordinal is removed.
 */
internal class DiscFamilies(
    snapshot: Snapshot,
    private val facts: Map<Int, AlbumFact>,
    cancellation: Cancellation,
    private val vocabulary: CatalogVocabulary,
) {
    private val family = mutableMapOf<MediaId, Int>()
    private val ordinals = mutableMapOf<MediaId, Int>()
    /**
     * Keys and titles are keyed by track index, not directory, and are filled only for families
     * whose tagged tracks agree on one base title.
     */
    private val keys = mutableMapOf<Int, String>()
    private val titles = mutableMapOf<Int, String>()

    init {
        val children = facts.values.groupBy { it.node.parentId }
        val members = snapshot.nodes.mapNotNull { folder ->
            cancellation.check()
            // Only parents of some fact appear in children, so directories without tracks are
            // skipped.
            if (folder.kind != NodeKind.DIRECTORY || folder.id !in children) return@mapNotNull null
            val clean = canonical(folder.name)
            val marked = parse(clean, vocabulary)
            // A single marked disc gives one candidate. A disc word without one valid marker gives
            // none. Otherwise every number counts: "Set 2 of 3" yields ("Set {disc} of 3", 2) and
            // ("Set 2 of {disc}", 3).
            val candidates = if (marked != null) {
                listOf(marked.template to marked.ordinal)
            } else if (vocabulary.discWord.containsMatchIn(clean)) {
                emptyList()
            } else {
                numericPatterns(clean)
            }
            candidates.mapNotNull { (template, ordinal) ->
                val tracks = children.getValue(folder.id)
                // A track tagged disc 2 rejects ordinal 1, and one with 2 discs in total rejects
                // ordinal 3. Untagged tracks pass.
                val valid = tracks.all { fact ->
                    (fact.disc == null || fact.disc == ordinal) &&
                        (fact.discs == null || ordinal <= fact.discs)
                }
                if (valid) Member(folder.id, folder.parentId, template, ordinal) else null
            }
        }.flatten()

        // A group needs at least two folders and no repeated ordinal; a single duplicate ordinal
        // discards the whole group.
        val families = members.groupBy { it.parent to it.template }
            .values
            .filter { group ->
                group.size > 1 && group.map { it.ordinal }.distinct().size == group.size
            }
        // Folders that fit more than one family are left out of all of them.
        val repeated = families.flatMap { group -> group.map { it.folder } }
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 1 }
            .keys

        // Ids count up from zero in the order of the groups' first appearance.
        var next = 0
        families
            .filterNot { group -> group.any { it.folder in repeated } }
            .forEach { group ->
                val id = next++
                group.forEach {
                    family[it.folder] = id
                    ordinals[it.folder] = it.ordinal
                }
                val tracks = group.flatMap { children.getValue(it.folder) }
                    .filterNot { it.album.isBlank() }
                val bases = tracks.map { fact ->
                    suffixBase(fact, ordinals.getValue(fact.node.parentId!!))
                }
                // One track without a base blocks the title for the whole family. The minimum by
                // canonical form, then by raw text, makes the choice independent of track order.
                if (bases.all { it != null } && bases.filterNotNull().map(::canonical).distinct().size == 1) {
                    val title = bases.filterNotNull().minWithOrNull(compareBy({ canonical(it) }, { it }))
                    if (!title.isNullOrBlank()) {
                        tracks.forEach {
                            keys[it.index] = canonical(title)
                            titles[it.index] = title
                        }
                    }
                }
            }
    }

    /**
     * Gives null for tracks outside any family; an unknown index throws.
     */
    fun ordinal(index: Int): Int? = ordinals[facts.getValue(index).node.parentId]

    /**
     * Gives false when either track's directory is in no family.
     */
    fun same(a: Int, b: Int): Boolean {
        val first = family[facts.getValue(a).node.parentId] ?: return false
        val second = family[facts.getValue(b).node.parentId] ?: return false
        return first == second
    }

    fun albumKey(index: Int): String? = keys[index]
    fun albumTitle(index: Int): String? = titles[index]

    /**
     * A display album without a disc word is returned as it is. One whose single marker matches
     * the ordinal and ends the text loses the marker and any trailing '-', '_' or '.'. Anything
     * else gives null.
     */
    private fun suffixBase(fact: AlbumFact, ordinal: Int): String? {
        val display = fact.displayAlbum.trim()
        if (display.isEmpty()) return null
        val marked = parse(display, vocabulary)
        if (marked == null) {
            return display.takeUnless { vocabulary.discWord.containsMatchIn(it) }
        }
        if (marked.ordinal != ordinal || display.substring(marked.end).isNotBlank()) return null
        return display.substring(0, marked.begin).trim()
            .trimEnd('-', '_', '.')
            .trim()
            .takeIf { it.isNotBlank() }
    }

    /**
     * One candidate reading of one directory; a directory can yield several.
     */
    private data class Member(val folder: MediaId, val parent: MediaId?, val template: String, val ordinal: Int)

    companion object {
        data class DiscName(val template: String, val ordinal: Int, val begin: Int, val end: Int)

        internal fun parse(text: String, vocabulary: CatalogVocabulary): DiscName? {
            val markers = vocabulary.markedDisc.findAll(text).toList()
            if (markers.size != 1) return null
            val marker = markers.single()
            /**
             * Zero, a non-number or more than one marker rejects the text.
             */
            val ordinal = marker.groupValues[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
            var start = marker.range.first
            var end = marker.range.last + 1
            /**
             * A bracket pair that encloses the marker widens the span, so the template and
             * begin/end cover the brackets too.
             */
            if (start > 0 && end < text.length) {
                val before = text[start - 1]
                val after = text[end]
                if (before == '(' && after == ')' || before == '[' && after == ']') {
                    start--
                    end++
                }
            }
            val template = canonical(text.substring(0, start) + "{disc}" + text.substring(end))
            return DiscName(template, ordinal, start, end)
        }

        /**
         * The template is not canonicalised again, so callers should pass canonical text, as the
         * constructor does.
         */
        private fun numericPatterns(text: String): List<Pair<String, Int>> =
            Regex("[0-9]+").findAll(text).toList().mapNotNull { match ->
                val ordinal = match.value.toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
                val template = text.substring(0, match.range.first) + "{disc}" +
                    text.substring(match.range.last + 1)
                template to ordinal
            }
    }
}
