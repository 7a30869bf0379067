/*
 * Exercises PlayerStateStore directly over an in-memory UserStateReplica with three empty profile
 * slots. It covers key parsing, reactions, playlists, book bookmarks, queue checkpoints and
 * pruning. JUnit makes a new instance for each test, so each test starts from the empty replica
 * built below.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.userstate.ContentIds
import link.roadio.riff.userstate.UserStateReplica
import link.roadio.riff.userstate.model.CheckpointModel
import link.roadio.riff.userstate.model.FileHeaderModel
import link.roadio.riff.userstate.model.InstallationStateModel
import link.roadio.riff.userstate.model.ListeningHistoryModel
import link.roadio.riff.userstate.model.ProfileStateModel
import link.roadio.riff.userstate.model.QueueRevisionModel
import link.roadio.riff.userstate.model.QueueStateModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The store's rules over an in-memory replica; delivery to the indexer is the session's job. */
class PlayerStorageRulesTest {
    private val a = MediaId(1, 2)
    private val b = MediaId(3, 0, false)
    private val empty = ContentIds().queueRevision(emptyList())
    private val store = PlayerStateStore(
        UserStateReplica(
            1, 2, InstallationStateModel(FileHeaderModel(formatVersion = 1)),
            (1..3).associateWith {
                ProfileStateModel(
                    header = FileHeaderModel(formatVersion = 1, profileSlot = it),
                    dynamicQueue = QueueStateModel(definition = QueueRevisionModel(empty), execution = QueueRevisionModel(empty), checkpoint = CheckpointModel(empty)),
                )
            },
            (1..3).associateWith { ListeningHistoryModel(FileHeaderModel(formatVersion = 1, profileSlot = it)) },
        ),
    )

    @Test
    fun keysRoundTripAndRejectOtherShapes() {
        assertEquals(b, parseMedia(b.hex()))
        assertEquals(a, parseMedia(a.hex()))
        assertThrows(IllegalArgumentException::class.java) { parseMedia("abc") }
        // Track, album and folder keys survive objectKey then textKey unchanged; playlist keys are
        // refused.
        listOf("track:${a.hex()}", "track:${b.hex()}", "album:ffffffffffffffff", "folder:1f").forEach { assertEquals(it, textKey(objectKey(it))) }
        assertThrows(IllegalArgumentException::class.java) { objectKey("playlist:1") }
        // The title id reads the unsigned hex as a signed Long, so ffffffffffffffff gives -1;
        // artist keys carry no title id.
        assertEquals(-1L, titleIdFromKey("album:ffffffffffffffff"))
        assertNull(titleIdFromKey("artist:1"))
    }

    @Test
    fun reactionsPlaylistsAndBookmarksFollowTheirRules() {
        // Asking again for the set preference clears it; a ban toggles on its own.
        assertEquals(StoredReaction(StoredPreference.LIKED), store.updateReaction("track:${a.hex()}", StoredPreference.LIKED, false))
        assertEquals(StoredReaction(StoredPreference.NEUTRAL, true), store.updateReaction("track:${a.hex()}", StoredPreference.LIKED, true))
        assertEquals(StoredReaction(), store.updateReaction("track:${a.hex()}", null, true))
        assertTrue(store.loadReactions().isEmpty())

        val road = store.createPlaylist(" Road ", listOf(a, b), commandId = "00000000000000aa")
        assertEquals("Road", road.name)
        // Repeating the same command id returns the playlist already made rather than a second
        // one.
        assertEquals(road, store.createPlaylist("Road", listOf(a, b), commandId = "00000000000000aa"))
        // A second playlist called road, and one with no items, are both refused.
        assertThrows(IllegalArgumentException::class.java) { store.createPlaylist("road", listOf(a)) }
        assertThrows(IllegalArgumentException::class.java) { store.createPlaylist("Empty") }
        val longer = store.appendToPlaylist(road.playlistId, listOf(a), "00000000000000bb")
        assertEquals(listOf(a, b, a), longer.occurrences.map { it.mediaId })
        // Removal goes by occurrence id, so dropping the first a keeps the later one.
        assertEquals(listOf(b, a), store.removePlaylistOccurrence(road.playlistId, longer.occurrences[0].occurrenceId).occurrences.map { it.mediaId })

        // Bookmarks keep the configured 15 s apart within a title.
        val book = store.materializeQueue(
            listOf(a, b), PlaybackQueueKind.MANUAL, false, contextKey = "album:9", bookTitleContext = true,
            bookTitleName = "Book", bookTitleMembers = listOf(a, b), bookQueueOrdinals = listOf(0, 1), audiobook = true,
        )
        store.markBook(book, 0, 20_000_000, "One", 600_000_000)
        // 30 s is only 10 s after the mark at 20 s, so it is refused; 40 s is 20 s after it and is
        // kept.
        assertThrows(IllegalStateException::class.java) { store.markBook(store.loadActiveQueue()!!, 0, 30_000_000, "Near", 600_000_000) }
        val marked = store.markBook(store.loadActiveQueue()!!, 0, 40_000_000, "Two", 600_000_000)
        assertEquals(listOf(20_000_000L, 40_000_000L), marked.marks.map { it.positionUs })
        assertEquals(PlaylistKind.BOOK, marked.kind)
        // A title context needs its name, members and matching ordinals.
        assertThrows(IllegalArgumentException::class.java) {
            // Two members but one ordinal, and ordinal 1 lies outside a one-item queue.
            store.materializeQueue(listOf(a), PlaybackQueueKind.MANUAL, false, contextKey = "album:9", bookTitleContext = true, bookTitleName = "Book", bookTitleMembers = listOf(a, b), bookQueueOrdinals = listOf(1), audiobook = true)
        }
    }

    @Test
    fun checkpointsBelongToTheActiveRevision() {
        val queue = store.materializeQueue(listOf(a, b), PlaybackQueueKind.MANUAL, true, initialOrdinal = 1, initialPositionMs = 2_500)
        assertEquals(queue.occurrences[1].occurrenceId, queue.checkpoint.occurrenceId)
        assertEquals(2_500L, queue.checkpoint.positionMs)
        val moved = PlaybackCheckpoint(queue.occurrences[0].occurrenceId, 1_000, false, repeat = true, shuffle = true)
        assertTrue(store.saveCheckpoint(queue.revisionId, moved))
        assertEquals(moved, store.loadActiveQueue()!!.checkpoint)
        // A checkpoint for any other revision, or for another profile, is not saved and returns
        // false.
        assertEquals(false, store.saveCheckpoint(queue.revisionId + 1, moved))
        assertEquals(false, store.saveCheckpoint(queue.revisionId, moved, profileId = 2))
        // Saved titles whose album is gone and music items no longer in the library are pruned.
        store.createPlaylist("Mixed", listOf(a, b))
        // With only a kept and the predicate answering false for every title, b is pruned from
        // Mixed and the call reports a change.
        assertTrue(store.pruneExpiredCollections(setOf(a)) { false })
        assertEquals(listOf(listOf(a)), store.listPlaylists().map { list -> list.occurrences.map { it.mediaId } })
    }
}
