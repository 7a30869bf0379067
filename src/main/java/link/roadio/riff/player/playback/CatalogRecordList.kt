/*
 * Keeps one BoundedReadList per catalog instance and rebuilds it whenever the supplier returns a
 * different instance, compared by identity, so records built from an older catalog are not served
 * again.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.library.PlayerPlaybackCatalog
import link.roadio.riff.userstate.BoundedReadList

/**
 * Exposes catalog lookup results by ordinal, reading them lazily and starting
 * over whenever the current catalog instance changes.
 */
internal class CatalogRecordList(
    override val size: Int,
    private val catalog: () -> PlayerPlaybackCatalog,
    private val read: (PlayerPlaybackCatalog, Int) -> PlannedOccurrence,
) : AbstractList<PlannedOccurrence>() {

    /**
     * Null until the first get, so the first call always builds records.
     */
    private var owner: PlayerPlaybackCatalog? = null
    private lateinit var records: BoundedReadList<PlannedOccurrence>

    override fun get(index: Int): PlannedOccurrence {
        val owner = catalog()
        // The identity check and the rebuild happen under one lock so owner and records always
        // change together; the read itself runs outside the lock.
        val records = synchronized(this) {
            if (owner !== this.owner) {
                this.owner = owner
                records = BoundedReadList(size) { ordinal -> read(owner, ordinal) }
            }
            records
        }
        return records[index]
    }
}
