/*
 * Allocates catalog ids only from content through ContentIds, so next always throws. Genre ids are
 * derived from the dictionary id and the optional text.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.GenreRef
import link.roadio.cuetree.IdAllocator
import link.roadio.riff.userstate.ContentIds

class RiffCatalogIds(private val ids: ContentIds = ContentIds()) : IdAllocator {
    override fun next(): Long =
        throw IllegalStateException("Catalog allocation requires significant content")

    override fun contentId(domain: String, material: ByteArray): Long? =
        ids.id("catalog-$domain") { raw(material) }

    fun genre(ref: GenreRef): Long = ids.id("catalog-genre") {
        nullable(ref.dictionaryId)
        // The presence flag comes before the text, so a missing text gives different input than
        // any text that is present.
        bool(ref.text != null)
        ref.text?.let { text(it) }
    }
}
