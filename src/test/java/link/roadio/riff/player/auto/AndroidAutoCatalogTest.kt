/*
 * Drives AndroidAutoCatalog over a fixed tree of 120 albums, each with two tracks, and a
 * three-entry manual queue whose checkpoint has shuffle on, all built with first constructor
 * argument 5. The first test walks from the album category through a range page and an album to a
 * track's play request, then shows a catalog built with 6 refusing that id. The second checks
 * queue order, active position, entry lookup and the window function.
 */
package link.roadio.riff.player.auto

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.PlaybackCheckpoint
import link.roadio.riff.player.storage.PlaybackQueueKind
import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Car ids, paging and play requests over a small library tree and a shuffled queue. */
class AndroidAutoCatalogTest {
    private fun track(n: Int) = BrowserItem("track-row:$n", "Track $n", BrowserKind.TRACK, playable = true, mediaId = MediaId(n.toLong()))
    /**
     * Titles are zero-padded so range labels read "Album 001"; album n holds Track n and Track
     * n+1000, so album 118 lists Track 118 and Track 1118.
     */
    private val albums = (1..120).map { n -> BrowserItem("album:$n", "Album %03d".format(n), BrowserKind.ALBUM, playable = true, children = listOf(track(n), track(n + 1000))) }
    private val root = BrowserItem("root", "Library", BrowserKind.ROOT, children = listOf(BrowserItem("category:albums", "Albums", BrowserKind.CATEGORY, children = albums)))
    /**
     * Occurrences 10, 11 and 12 carry third values 2, 0 and 1; the order 11, 12, 10 expected below
     * follows those values, and the checkpoint points at 11.
     */
    private val queue = PlaybackQueueSnapshot(
        revisionId = 77, kind = PlaybackQueueKind.MANUAL, sourceProfileId = 1, temporary = true,
        occurrences = listOf(PlaybackQueueOccurrence(10, 0, 2, MediaId(1)), PlaybackQueueOccurrence(11, 1, 0, MediaId(2)), PlaybackQueueOccurrence(12, 2, 1, MediaId(3))),
        checkpoint = PlaybackCheckpoint(11, shuffle = true),
    )
    private val catalog = AndroidAutoCatalog(5, root, BrowserItem("playlists", "Playlists", BrowserKind.CATEGORY), queue) { track(it) }

    @Test
    fun largeCollectionsSplitIntoRangesAndIdsCarryTheEpoch() {
        val ranges = catalog.children(AndroidAutoCatalog.ALBUM)
        // 120 rows over 49 slots: ranges of three, labelled by their first and last rows.
        assertEquals(40, ranges.size)
        assertEquals("Album 001 … Album 003", ranges.first().title)
        val page = catalog.children(ranges.last().id)
        assertEquals(listOf("Album 118", "Album 119", "Album 120"), page.map { it.title })
        val album = catalog.children(page.first().id)
        assertEquals(listOf("Play all", "Track 118", "Track 1118"), album.map { it.title })
        // A track row resolves to a Context request holding the whole album item and the track's
        // own row id.
        assertEquals(AutoPlayRequest.Context(albums[117], "track-row:1118"), catalog.selection(album.last().id))
        assertEquals(albums[117].id, (catalog.selection(album.first().id) as AutoPlayRequest.Context).selectedId)
        // An id from an older catalog is refused rather than resolved against the new tree.
        val newer = AndroidAutoCatalog(6, root, BrowserItem("playlists", "Playlists", BrowserKind.CATEGORY), queue) { track(it) }
        assertThrows(IllegalArgumentException::class.java) { newer.selection(album.last().id) }
    }

    @Test
    fun queueFollowsShuffledOrderAndItsWindow() {
        assertEquals(listOf(11L, 12L, 10L), (0..2).map { catalog.occurrenceAt(it).occurrenceId })
        assertEquals(0, catalog.activePosition(11))
        val entry = catalog.activeEntry(2)
        assertEquals("Track 0", entry.title)
        assertEquals(AutoPlayRequest.Occurrence(77, 10, 0), catalog.selection(entry.id))
        // With 100 entries and position 98 the window is the 41 rows 59..99, stopping at the last
        // entry; three entries fit whole and an empty queue gives an empty range.
        assertEquals(59 until 100, androidAutoQueueWindow(100, 98))
        assertEquals(0 until 3, androidAutoQueueWindow(3, 2))
        assertEquals(IntRange.EMPTY, androidAutoQueueWindow(0, 0))
    }
}
