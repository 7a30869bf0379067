/*
 * Decides whether a catalog node plays as an audiobook, letting stored overrides win over the
 * catalog's automatic book attribute. Overrides are tried from the most specific key to the least:
 * the track, then the album, then each enclosing directory. The first hit decides.
 */
package link.roadio.riff.player.library

import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.Flags
import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.ui.trackReactionKey

class CuetreePlaybackFacts(
    val snapshot: CatalogView,
    private val overrides: Map<String, StoredAudiobookOverride>,
    hash: (ByteArray) -> Long,
) {
    val browser by lazy { CuetreeProfileFacts(this, hash) }
    /**
     * Climbs parents, checking only directory nodes under their folder key. The nearest directory
     * with an override wins, and null comes back once the top is passed.
     */
    private fun folderChoice(index: Int): StoredAudiobookOverride? {
        val parent = snapshot.parentOf(index) ?: return null
        if (snapshot.nodeKind(parent) != NodeKind.DIRECTORY) return folderChoice(parent)
        return overrides["folder:${snapshot.nodeId(parent).hi.toULong().toString(16)}"] ?: folderChoice(parent)
    }

    fun albumAt(index: Int) = snapshot.albumsForSource(index).firstOrNull()

    /**
     * True when either the album or the node itself has automaticBook set to 1.
     */
    fun automaticAt(index: Int, album: Int? = albumAt(index)): Boolean =
        album?.let { snapshot.albumHasAttribute(it, "automaticBook", "1") } == true ||
            snapshot.nodeHasAttribute(index, "automaticBook", "1")

    fun bookAt(index: Int, album: Int? = albumAt(index)): Boolean {
        // With no overrides stored, all key lookups are skipped.
        if (overrides.isNotEmpty()) {
            val node = snapshot.nodeId(index)
            // A missing low id becomes 0 with the presence flag false.
            val lowKey = MediaId(node.hi, node.lo ?: 0L, node.lo != null)
            // A source carrying flag bit 4 keys the override by the high id alone.
            val key = if (snapshot.sources(node).any { snapshot.nodeFlags(it) and Flags.SHRT != 0 }) {
                MediaId(node.hi, 0L, false)
            } else lowKey
            val override = overrides[trackReactionKey(key)] ?: overrides[trackReactionKey(lowKey)]
                ?: album?.let { overrides["album:${snapshot.albumId(it).toULong().toString(16)}"] }
                ?: folderChoice(index)
            // Any override found decides the result, so a value other than BOOK forces false even
            // when automaticBook is set.
            if (override != null) return override == StoredAudiobookOverride.BOOK
        }
        return automaticAt(index, album)
    }
}
