/*
 * Turns a browser tree and an optional playback queue snapshot into Android Auto media entries,
 * and maps selected media IDs back into play requests. Every generated ID is colon-separated:
 * "aa", the catalog epoch, a kind letter (b browse, q queue, t track, p play all), then fields,
 * with any item IDs Base64 URL-encoded. parts rejects IDs made under another epoch. children
 * answers browse requests through collection, which either lists rows or splits large collections
 * into range nodes. selection decodes q, t and p IDs and looks the container up again through
 * resolve.
 */
package link.roadio.riff.player.auto

import java.util.Base64

import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserKind
import link.roadio.riff.ui.BrowserRows
import link.roadio.riff.ui.rowById
import link.roadio.riff.ui.rowKey

/**
 * queueTrack maps an occurrence's ordinal to its browser row; a null result is shown as an
 * unavailable, unplayable track.
 */
internal class AndroidAutoCatalog(
    val epoch: Long,
    private val root: BrowserItem,
    private val playlists: BrowserItem,
    val queue: PlaybackQueueSnapshot?,
    private val queueTrack: (Int) -> BrowserItem?,
) {
    // Maps a shuffled position to the index of its occurrence; null when the queue is not shuffled.
    private val queueOrder: IntArray? = queue?.takeIf { it.checkpoint.shuffle }?.let { snapshot ->
        IntArray(snapshot.occurrences.size).also { order -> snapshot.occurrences.forEachIndexed { ordinal, occurrence -> order[occurrence.shuffleOrdinal] = ordinal } }
    }

    /**
     * Turns a displayed position into an occurrence, applying queueOrder when shuffled. For
     * example, shuffleOrdinals [2,0,1] give order [1,2,0], so position 0 yields occurrence 1.
     * Throws when there is no queue.
     */
    fun occurrenceAt(position: Int): PlaybackQueueOccurrence = requireNotNull(queue).occurrences[queueOrder?.get(position) ?: position]

    /**
     * Linear scan of displayed positions; returns 0 when there is no queue or nothing matches.
     */
    fun activePosition(occurrenceId: Long?): Int {
        val snapshot = queue ?: return 0
        for (position in snapshot.occurrences.indices) if (occurrenceAt(position).occurrenceId == occurrenceId) return position
        return 0
    }

    /**
     * Fixed IDs cover the root and its four sections. Any other ID must be a browse ID
     * "aa:epoch:b:<encoded id>:offset:count", where a count of -1 becomes null, meaning the rest
     * of the collection.
     */
    fun children(parentId: String): List<AutoMediaEntry> = when (parentId) {
        ROOT -> listOf(
            AutoMediaEntry(ALBUM, "Album", browsable = true),
            AutoMediaEntry(ARTIST, "Artist", browsable = true),
            AutoMediaEntry(FOLDER, "Folder", browsable = true),
            AutoMediaEntry(QUEUE, "Queue", browsable = true),
        )
        ALBUM -> collection("category:albums", 0, null)
        ARTIST -> collection("category:artists", 0, null)
        FOLDER -> collection("category:folders", 0, null)
        // The queue section's children are browse nodes for the active queue and for the playlists
        // item.
        QUEUE -> listOf(AutoMediaEntry(node(ACTIVE), "Current queue", browsable = true), AutoMediaEntry(node(PLAYLISTS), "Playlists", browsable = true))
        else -> parts(parentId).let { parts ->
            require(parts[2] == "b") { "Not a browse node" }
            collection(decode(parts[3]), parts[4].toInt(), parts[5].toInt().takeIf { it >= 0 })
        }
    }

    fun selection(mediaId: String): AutoPlayRequest {
        val parts = parts(mediaId)
        return when (parts[2]) {
            "q" -> {
                val snapshot = requireNotNull(queue) { "Queue unavailable" }
                val ordinal = parts[4].toInt()
                val occurrence = snapshot.occurrences[ordinal]
                // Both the revision and the occurrence ID must still match, so a row built from an
                // older queue revision is rejected even within the same epoch.
                require(parts[3].toLong() == snapshot.revisionId && parts[5].toLong() == occurrence.occurrenceId)
                AutoPlayRequest.Occurrence(snapshot.revisionId, occurrence.occurrenceId, ordinal)
            }
            "t" -> {
                val container = resolve(decode(parts[3]))
                // The track must still be a child of the container it was listed under.
                val selected = requireNotNull(rowById(container.children, decode(parts[4])))
                require(selected.enabled && selected.playable && selected.kind == BrowserKind.TRACK)
                AutoPlayRequest.Context(container, selected.id)
            }
            "p" -> {
                val container = resolve(decode(parts[3]))
                require(container.enabled && container.kind in PLAYABLE_CONTAINERS)
                // Wraps the container in a synthetic root so it is played as the single selected
                // child.
                AutoPlayRequest.Context(BrowserItem("auto-parent", "", BrowserKind.ROOT, children = listOf(container)), container.id)
            }
            else -> error("Not a playable item")
        }
    }

    /**
     * The queue row ID stores the revision, the occurrence ordinal and its occurrenceId, which
     * selection checks against the current snapshot.
     */
    fun activeEntry(ordinal: Int): AutoMediaEntry {
        val snapshot = requireNotNull(queue)
        val occurrence = occurrenceAt(ordinal)
        val track = queueTrack(occurrence.ordinal)
        return AutoMediaEntry("aa:$epoch:q:${snapshot.revisionId}:${occurrence.ordinal}:${occurrence.occurrenceId}", track?.label ?: "Unavailable track", track?.artist.orEmpty(), playable = track?.playable == true)
    }

    /**
     * ACTIVE lists the queue by displayed position; any other id is resolved to a container.
     * offset and count must fit within the size, or require throws.
     */
    private fun collection(id: String, offset: Int, requestedCount: Int?): List<AutoMediaEntry> {
        val active = id == ACTIVE
        val parent = if (active) null else resolve(id)
        val children = parent?.children?.also { (it as? BrowserRows)?.prepare() }
        val size = if (active) queue?.occurrences?.size ?: 0 else requireNotNull(children).size
        require(offset in 0..size)
        val count = requestedCount ?: (size - offset)
        require(count in 0..(size - offset))
        return buildList {
            // Play all appears only on the top-level page of an enabled playable container, so
            // range subpages never repeat it.
            if (offset == 0 && requestedCount == null && parent != null && parent.enabled && parent.kind in PLAYABLE_CONTAINERS) add(AutoMediaEntry("aa:$epoch:p:${encode(id)}", "Play all", playable = true))
            // Too many rows for one level: split them into browsable ranges.
            if (count > MAX_CHILDREN - 1) {
                // Ceiling of count / (MAX_CHILDREN - 1), computed in Long. For count 120: (120 +
                // 48) / 49 = 3, giving 40 range nodes of 3 rows. For count 49, the rows are listed
                // directly.
                val span = ((count + MAX_CHILDREN - 2L) / (MAX_CHILDREN - 1)).toInt()
                // Each range label uses the rowKey labels of its first and last rows, or 1-based
                // positions for the queue.
                for (block in offset until offset + count step span) {
                    val blockCount = minOf(span, offset + count - block)
                    add(AutoMediaEntry(node(id, block, blockCount), "${children?.rowKey(block)?.label ?: (block + 1)} … ${children?.rowKey(block + blockCount - 1)?.label ?: (block + blockCount)}", browsable = true))
                }
            } else for (index in offset until offset + count) add(children?.get(index)?.let { entry(id, it) } ?: activeEntry(index))
        }
    }

    /**
     * Tracks get t IDs that carry both parent and row id, so selection can find them again. Other
     * rows become browse nodes, browsable only when enabled.
     */
    private fun entry(parent: String, row: BrowserItem) = if (row.kind == BrowserKind.TRACK) AutoMediaEntry("aa:$epoch:t:${encode(parent)}:${encode(row.id)}", row.label, row.artist, playable = row.enabled && row.playable) else AutoMediaEntry(node(row.id), row.label, browsable = row.enabled)

    /**
     * Looks in the direct children of root and playlists first, then root.catalog. The full-tree
     * search runs only when root has no catalog. Throws when nothing matches.
     */
    private fun resolve(id: String) = if (id == PLAYLISTS) playlists else requireNotNull(rowById(root.children, id) ?: rowById(playlists.children, id) ?: root.catalog?.find(id) ?: (if (root.catalog == null) findSmallTree(root, id) else null)) { "Catalog item is no longer available" }

    /**
     * Depth-first, pre-order search that returns the first match.
     */
    private fun findSmallTree(item: BrowserItem, id: String): BrowserItem? {
        if (item.id == id) return item
        for (child in item.children) findSmallTree(child, id)?.let { return it }
        return null
    }

    /**
     * Rejects IDs over 4096 characters, with fewer than four fields, without the "aa" prefix, or
     * from another epoch. A non-numeric epoch throws NumberFormatException.
     */
    private fun parts(id: String): List<String> {
        require(id.length <= 4096)
        val parts = id.split(':')
        require(parts.size >= 4 && parts[0] == "aa" && parts[1].toLong() == epoch) { "Catalog changed; reopen the section" }
        return parts
    }

    // A negative count means the whole collection from the offset.
    private fun node(id: String, offset: Int = 0, count: Int = -1) = "aa:$epoch:b:${encode(id)}:$offset:$count"
    /**
     * The URL alphabet without padding contains no ':', so encoded values never break the split in
     * parts.
     */
    private fun encode(value: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray())
    private fun decode(value: String) = String(Base64.getUrlDecoder().decode(value))

    companion object {
        // One slot is kept for Play all, hence MAX_CHILDREN - 1 in collection.
        const val MAX_CHILDREN = 50

        const val ROOT = "aa-root"
        const val ALBUM = "aa-album"
        const val ARTIST = "aa-artist"
        const val FOLDER = "aa-folder"
        const val QUEUE = "aa-queue"
        private const val ACTIVE = "active"
        private const val PLAYLISTS = "playlists"
        // Container kinds that can be played as a whole through a p ID.
        private val PLAYABLE_CONTAINERS = setOf(BrowserKind.ALBUM, BrowserKind.ARTIST, BrowserKind.FOLDER, BrowserKind.PLAYLIST)
    }
}
