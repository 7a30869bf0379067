/*
 * Lets browser lists answer id, media and playability queries by index while subclasses decide row
 * equality; equals and hashCode are final and route through rowHash and sameRows, which default to
 * identity.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

/**
 * Browser list with indexed access to row metadata. Subclasses may serve the scalar accessors
 * without materializing each [BrowserItem].
 */
abstract class BrowserRows : AbstractList<BrowserItem>() {
    abstract fun key(index: Int): BrowserRowKey
    /**
     * Scans rows in order by rowId and materializes only the first match; returns null when no row
     * has the id.
     */
    open fun findRow(id: String): BrowserItem? = indices.firstOrNull { rowId(it) == id }?.let { get(it) }
    open fun rowId(index: Int): String = key(index).id
    open fun mediaId(index: Int): MediaId? = get(index).mediaId
    open fun playable(index: Int): Boolean = get(index).playable
    open val ready: Boolean get() = true
    open fun prepare() {}

    protected open fun rowHash(): Int = System.identityHashCode(this)
    protected open fun sameRows(other: BrowserRows): Boolean = this === other

    final override fun equals(other: Any?): Boolean =
        this === other || (other is BrowserRows && sameRows(other))

    final override fun hashCode(): Int = rowHash()
}
