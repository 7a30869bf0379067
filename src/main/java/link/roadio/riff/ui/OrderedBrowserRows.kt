/*
 * Presents a source list of browser items in a sorted order without copying the items. prepare
 * builds one row key per source index and an index permutation, and every read maps a position
 * through that permutation back into the source. Reads before prepare throw, so callers must
 * prepare first. When the source is itself a BrowserRows, preparation and the media and playable
 * lookups are passed to it by source index.
 */
package link.roadio.riff.ui

import java.text.Normalizer
import java.util.Locale
import link.roadio.riff.indexer.core.media.MediaId

class OrderedBrowserRows(
    private val source: List<BrowserItem>,
    private val ignoreLeadingArticles: Boolean,
    private val foldersFirst: Boolean,
) : BrowserRows() {
    /**
     * Volatile so other threads see either null or the fully built Prepared.
     */
    @Volatile
    private var prepared: Prepared? = null

    // Ready once this order is built and a wrapped row source is ready too.
    override val ready: Boolean
        get() = prepared != null && (source as? BrowserRows)?.ready != false

    override val size: Int
        get() = source.size

    @Synchronized
    override fun prepare() {
        // The order is built at most once; synchronized stops two threads from building it at the
        // same time.
        if (prepared != null) return
        (source as? BrowserRows)?.prepare()
        val keys = source.indices.map { rowKey(source, it) }
        val sortNames = keys.map { key ->
            Normalizer.normalize(
                browseComparisonName(key.comparisonName, ignoreLeadingArticles),
                Normalizer.Form.NFKC,
            ).lowercase(Locale.ROOT)
        }
        // Ties on the normalized lowercase name fall back to the raw comparison name, then the
        // genre id, then the id, so equal names still get a fixed order.
        val comparator = compareBy<Int> { sortNames[it] }
            .thenBy { keys[it].comparisonName }
            .thenBy { keys[it].genreId }
            .thenBy { keys[it].id }
        // With foldersFirst, sorted folders come first and the other rows follow in source order.
        val order = if (foldersFirst) {
            // Example: for source [file b, folder z, folder a], the folders sort to indices 2 and
            // 1, and the file follows, giving order [2, 1, 0].
            keys.indices.filter { keys[it].kind == BrowserKind.FOLDER }.sortedWith(comparator) +
                keys.indices.filter { keys[it].kind != BrowserKind.FOLDER }
        } else {
            keys.indices.sortedWith(comparator)
        }
        prepared = Prepared(keys = keys, order = order.toIntArray())
    }

    private fun data(): Prepared = prepared ?: error("Unprepared browse order must not be read on UI")

    override fun key(index: Int): BrowserRowKey {
        val data = data()
        // A position outside order throws from the array access.
        return data.keys[data.order[index]]
    }

    override fun rowId(index: Int): String = key(index).id

    override fun mediaId(index: Int): MediaId? =
        data().order[index].let { target ->
            if (source is BrowserRows) source.mediaId(target) else source[target].mediaId
        }

    override fun playable(index: Int): Boolean =
        data().order[index].let { target -> (source as? BrowserRows)?.playable(target) ?: source[target].playable }

    override fun get(index: Int): BrowserItem = source[data().order[index]]

    override fun findRow(id: String): BrowserItem? = source.rowById(id)

    private data class Prepared(val keys: List<BrowserRowKey>, val order: IntArray)
}
