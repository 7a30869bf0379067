/*
 * Returns the list unchanged when no ordering is requested, and otherwise wraps it in
 * OrderedBrowserRows.
 */
@file:JvmName("OrderedBrowserRowsKt")

package link.roadio.riff.ui

fun List<BrowserItem>.orderedRows(
    ignoreLeadingArticles: Boolean,
    alphabetical: Boolean,
    foldersFirst: Boolean,
): List<BrowserItem> = if (!alphabetical && !foldersFirst) {
    this
} else {
    OrderedBrowserRows(this, ignoreLeadingArticles, foldersFirst)
}
