/*
 * Reads row keys, ids and media ids from any BrowserItem list, taking the cheap BrowserRows
 * accessors when the list is one and materializing items otherwise. projectRows wraps a source in
 * a lazy BrowserRows whose scalar accessors and readiness go straight to the source, so only get
 * and findRow pay for transform.
 */
@file:JvmName("BrowserRowsKt")

package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

/** Row identity; ordinary lists derive it from the item itself. */
internal fun List<BrowserItem>.rowKey(index: Int): BrowserRowKey = when (this) {
    is BrowserRows -> key(index)
    else -> this[index].let {
        // Built from the item's own fields, so two plain-list rows with equal fields yield equal
        // keys.
        BrowserRowKey(
            it.id,
            it.label,
            it.kind,
            it.comparisonName,
            it.genreId,
            it.hierarchyUsesActionTier,
        )
    }
}

/** Finds the row with the given id, delegating to [BrowserRows.findRow] when available. */
internal fun List<BrowserItem>.rowById(id: String): BrowserItem? = when (this) {
    is BrowserRows -> findRow(id)
    else -> firstOrNull { it.id == id }
}

@JvmName("rowByIdOf")
internal fun rowById(rows: List<BrowserItem>, id: String): BrowserItem? = rows.rowById(id)

@JvmName("rowKeyOf")
internal fun rowKey(rows: List<BrowserItem>, index: Int): BrowserRowKey = rows.rowKey(index)

@JvmName("selectRowsOf")
internal fun selectRows(rows: List<BrowserItem>, indices: IntArray): List<BrowserItem> = rows.selectRows(indices)

/** View of the rows at [indices]. */
internal fun List<BrowserItem>.selectRows(
    indices: IntArray,
): List<BrowserItem> = SelectedBrowserRows(this, indices)

/** Lazily maps each row through [transform]; scalar accessors read the source directly. */
internal fun List<BrowserItem>.projectRows(
    transform: (BrowserItem) -> BrowserItem,
): List<BrowserItem> {
    val source = this
    return object : BrowserRows() {
        override val size: Int get() = source.size

        override val ready: Boolean get() = (source as? BrowserRows)?.ready ?: true
        override fun prepare() {
            (source as? BrowserRows)?.prepare()
        }

        /**
         * Ids are matched against the source rows, not the transformed items, and only the found
         * row is transformed.
         */
        override fun findRow(id: String): BrowserItem? = source.rowById(id)?.let(transform)
        override fun key(index: Int): BrowserRowKey = source.rowKey(index)
        override fun rowId(index: Int): String = source.rowId(index)
        override fun mediaId(index: Int): MediaId? =
            if (source is BrowserRows) source.mediaId(index) else source[index].mediaId
        override fun playable(index: Int): Boolean = (source as? BrowserRows)?.playable(index) ?: source[index].playable

        /**
         * transform runs on every get with no caching, so each read builds a new item.
         */
        override fun get(index: Int): BrowserItem = transform(source[index])
    }
}

/** Row id at [index], read without materializing the item where the list allows it. */
internal fun List<BrowserItem>.rowId(index: Int): String = when (this) {
    is BrowserRows -> this.rowId(index)
    else -> this[index].id
}

/** Non-null media ids in row order. */
internal fun List<BrowserItem>.mediaIdsInOrder(): List<MediaId> {
    val result = mutableListOf<MediaId>()
    for (index in indices) {
        // BrowserRows lists skip materializing rows here; rows with a null media id are dropped,
        // so the result may be shorter than the list.
        val id = if (this is BrowserRows) this.mediaId(index) else this[index].mediaId
        id?.let(result::add)
    }
    return result
}
