/*
 * Presents a subset of browser rows, picked by indices into source held in selected, as a row list
 * of its own. Every index is mapped through selected before it reaches source.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

internal class SelectedBrowserRows(
    val source: List<BrowserItem>,
    val selected: IntArray,
) : BrowserRows() {

    override val size: Int get() = selected.size

    override fun key(index: Int) = source.rowKey(selected[index])

    override fun rowId(index: Int): String = source.rowId(selected[index])

    // Delegates to the backing rows when possible to avoid materializing items.
    override fun mediaId(index: Int): MediaId? =
        if (source is BrowserRows) source.mediaId(selected[index]) else source[selected[index]].mediaId

    override fun playable(index: Int) =
        if (source is BrowserRows) source.playable(selected[index]) else source[selected[index]].playable

    override fun get(index: Int) = source[selected[index]]

    /**
     * Equality is by source identity plus selected content, matching rowHash, so selections over
     * equal but distinct lists differ.
     */
    override fun sameRows(other: BrowserRows) =
        other is SelectedBrowserRows &&
            source === other.source &&
            selected.contentEquals(other.selected)

    override fun rowHash(): Int = 31 * System.identityHashCode(source) + selected.contentHashCode()
}
