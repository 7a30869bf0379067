/*
 * Keeps a catalog in two on-disk snapshot stores: the full factual snapshot under the root and a
 * projected player copy under "player". A persisted generation counter sits beside them. publish
 * and refresh encode the projected catalog, then write the factual snapshot before the player
 * copy, and each publication must carry a generation above every one seen so far. initialize
 * builds the player copy once from the restored factual snapshot when none exists. refresh
 * advances the current factual snapshot and publishes only when its projection differs from the
 * stored player catalog in more than per-publication fields.
 */
package link.roadio.riff.indexer.android.cuetree

import android.util.Log
import java.nio.ByteBuffer
import java.nio.file.Path
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.FlatCatalogs
import link.roadio.cuetree.IdAllocator
import link.roadio.cuetree.Snapshot
import link.roadio.cuetree.SnapshotStore
import link.roadio.cuetree.advancePublication

class CuetreePublicationStore(
    root: Path,
    private val ttl: Long,
    private val ids: IdAllocator = RiffCatalogIds(),
    checksum: ((ByteBuffer) -> Long)? = null,
) {
    private val generation = PublicationGeneration(root)
    private val full = SnapshotStore(root, checksum = checksum)
    private val player = SnapshotStore(root.resolve("player"), checksum = checksum)
    /**
     * Read from disk only on first use, and never once a replacement has been set.
     */
    private val restoredFactualFlat by lazy { full.readFlat() }
    private val restoredFactual by lazy { restoredFactualFlat?.snapshot() }
    private var replacementFactual: Snapshot? = null
    /**
     * Reads prefer a snapshot set in this process over the restored one; setting null throws.
     */
    private var factual: Snapshot?
        get() = replacementFactual ?: restoredFactual
        set(value) { replacementFactual = requireNotNull(value) }
    private var projected: Committed? = player.readFlatWithCohort()?.let { (id, flat) -> Committed(id, flat) }
    private val projectedSnapshot get() = projected?.snapshot

    fun readPlayerView(): CatalogView? = projected?.flat?.view()
    fun readFactualView(): CatalogView? = replacementFactual ?: restoredFactualFlat?.view()
    fun read(): Snapshot? = factual

    /**
     * Takes the largest of the stored counter, the factual generation and the player generation,
     * plus one. For example, counter 4, factual 7 and player 5 give 8. addExact throws instead of
     * wrapping at Long.MAX_VALUE.
     */
    fun nextGeneration(): Long =
        Math.addExact(maxOf(generation.last(), factual?.generation ?: 0L, projectedSnapshot?.generation ?: 0L), 1L)

    /**
     * Persists the largest generation known so far without publishing anything.
     */
    fun rememberGeneration() { generation.remember(nextGeneration() - 1) }

    fun readPlayer(): FlatCatalogs? = projected?.flat

    fun readPlayerSnapshot(): Snapshot? = projectedSnapshot

    fun readPlayerCohort(): Pair<String, FlatCatalogs>? = projected?.let { it.id to it.flat }

    fun initialize(
        eligible: (Snapshot) -> Boolean = { true },
        project: (Snapshot) -> Snapshot,
    ) {
        // Does nothing if a player copy exists, if there is no factual snapshot, or if eligible
        // rejects it.
        if (projected != null) return
        val snapshot = factual?.takeIf(eligible) ?: return
        val encoded = FlatCatalogs.encode(project(snapshot))
        projected = Committed(player.writeFlat(encoded, encoded.snapshot()), encoded)
    }

    fun publish(snapshot: Snapshot, cancellation: Cancellation, project: (Snapshot) -> Snapshot) {
        val flat = FlatCatalogs.encode(project(snapshot))
        publishPrepared(snapshot, flat.snapshot(), flat, cancellation)
    }

    private fun publishPrepared(
        snapshot: Snapshot,
        candidate: Snapshot,
        flat: FlatCatalogs,
        cancellation: Cancellation,
    ) {
        cancellation.check()
        // If nextGeneration is 8, a snapshot at generation 7 throws here, before any write
        // happens.
        require(snapshot.generation >= nextGeneration()) { "Non-increasing Cuetree generation" }
        // The counter is recorded before either write. The factual snapshot is stored and adopted
        // before the player copy, so a failure in the player write leaves factual ahead of player.
        generation.remember(snapshot.generation)
        val fullStart = System.nanoTime()
        full.write(snapshot, cancellation)
        factual = snapshot
        val fullMs = (System.nanoTime() - fullStart) / 1_000_000
        val playerStart = System.nanoTime()
        projected = Committed(player.writeFlat(flat, candidate, cancellation), flat)
        // Logging failures are swallowed so they cannot fail a publication that has already been
        // written.
        runCatching { Log.i("RiffCuetree", "publication_write_ms factual=$fullMs player=${(System.nanoTime() - playerStart) / 1_000_000}") }
    }

    fun refresh(cancellation: Cancellation = Cancellation(), project: (Snapshot) -> Snapshot): Boolean {
        val current = factual ?: return false
        val next = current.advancePublication(
            generation = nextGeneration(),
            ttl = ttl,
            vocabulary = AndroidCatalogVocabulary.value,
            ids = ids,
        )
        val raw = project(next)
        val flat = FlatCatalogs.encode(raw)
        val snapshot = flat.snapshot()
        val projectedSnapshot = projectedSnapshot
        // Returns false without writing when the new projection matches the stored player catalog
        // once the generations are cleared.
        if (projectedSnapshot != null && comparable(snapshot) == comparable(projectedSnapshot)) return false
        publishPrepared(next, snapshot, flat, cancellation)
        return true
    }

    // Clears per-publication state so that otherwise equal catalogs compare equal.
    private fun comparable(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            generation = 0L,
            nodes = snapshot.nodes.map { it.copy(life = it.life.copy(generation = 0L)) },
            albums = snapshot.albums.map { it.copy(life = it.life.copy(generation = 0L)) },
            artists = snapshot.artists.map { it.copy(life = it.life.copy(generation = 0L)) },
            genres = snapshot.genres.map { it.copy(life = it.life.copy(generation = 0L)) },
            attributeCatalog = snapshot.attributeCatalog.map { it.copy(life = it.life.copy(generation = 0L)) },
        )
    }

    /**
     * Pairs the id returned by the player store with its encoded catalog, and decodes the snapshot
     * only when first read.
     */
    private class Committed(val id: String, val flat: FlatCatalogs) { val snapshot by lazy { flat.snapshot() } }
}
