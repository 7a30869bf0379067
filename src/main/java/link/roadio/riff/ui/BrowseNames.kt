/*
 * Derives sort names that can drop a leading article, and rebuilds a browse item tree under that
 * policy. The tree copy decorates each item once per id and album group pair. It orders the item's
 * children through orderedRows and decorates them in turn, so a subtree reached twice is rebuilt
 * only once per call.
 */
package link.roadio.riff.ui

import java.util.Locale
import link.roadio.riff.config.ProjectLanguages

/** Name used to compare items in browse order and search; can drop a leading article. */
fun browseComparisonName(
    name: String,
    ignoreLeadingArticles: Boolean,
): String {
    if (!ignoreLeadingArticles) return name
    val start = name.indexOfFirst { !it.isWhitespace() }
    // Empty or all-blank names have no first word and are returned as they are.
    if (start < 0) return name
    // Example: for "  The Beatles", start is 2 and end stops at 5; if "the" is a listed article,
    // next moves to 6 and the result is "Beatles".
    var end = start
    while (end < name.length && !name[end].isWhitespace()) end++
    if (name.substring(start, end).lowercase(Locale.ROOT) !in ProjectLanguages.leadingArticles) return name
    var next = end
    while (next < name.length && name[next].isWhitespace()) next++
    // A name that is only an article stays unchanged.
    return if (next < name.length) name.substring(next) else name
}

/** Copies the item tree with the given leading-article policy and reordered children. */
fun BrowserItem.withBrowseNamePolicy(ignoreLeadingArticles: Boolean): BrowserItem {
    // Access-ordered map that keeps the 128 most recently used decorated items.
    val cache = object : LinkedHashMap<Pair<String, Long?>, BrowserItem>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, Long?>, BrowserItem>) = size > 128
    }
    // Holds ordered children per key for this call only and, unlike cache, is never trimmed.
    val collections = linkedMapOf<Pair<String, Long?>, List<BrowserItem>>()
    // Recursive decorate calls enter the same cache monitor again, which JVM monitors allow.
    fun decorate(source: BrowserItem): BrowserItem = synchronized(cache) {
        cache.getOrPut(source.id to source.albumGroupId) {
            val orderedByLanguage = source.kind == BrowserKind.CATEGORY || source.kind == BrowserKind.ARTIST || source.kind == BrowserKind.GENRE
            // Folder ordering overrides language ordering, so a folder item is never sorted by
            // language.
            val orderedAsFolder = source.kind == BrowserKind.FOLDER || source.id == HierarchyRoot.FOLDERS.categoryId
            // Ordered and decorated children are memoized per item.
            val children: List<BrowserItem> = if (source.children.isEmpty()) emptyList() else {
                collections.getOrPut(source.id to source.albumGroupId) {
                    source.children.orderedRows(ignoreLeadingArticles, orderedByLanguage && !orderedAsFolder, orderedAsFolder).projectRows { decorate(it) }
                }
            }
            // The copy keeps every other field of the source item.
            source.copy(
                children = children,
                ignoreLeadingArticles = ignoreLeadingArticles,
            )
        }
    }
    return decorate(this)
}
