/*
 * Writes playlists, reactions, a bookmarked book queue and a second profile's queue through
 * PlayerProcessStore. It then closes the store and checks that a freshly opened store reads
 * everything back, profile by profile. The indexer is started first and destroyed last, after the
 * store is closed.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.storage.DirectoryOpeningLinux
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class PlayerStorageJobTest {
    private val first = MediaId(1, 2)
    private val second = MediaId(3, 4)
    private val other = MediaId(5, 0, false)

    @Test
    fun collectionsMadeThroughTheStorePersistPerProfile() {
        val indexer = PlayerHost.startIndexer()
        try {
            PlayerHost.offMain {
                // !! fails the test if open yields null.
                val store = PlayerProcessStore.open(PlayerHost.app, 15)!!
                store.createPlaylist("Road", listOf(first, second), profileId = 1)
                store.updateReaction("track:${first.hex()}", StoredPreference.LIKED, false, 1)
                // An album reaction that only sets the ban, read back as ownBanned = true.
                store.updateReaction("album:ff", null, true, 1)
                // An audiobook queue over a title context: two members at queue ordinals 0 and 1.
                val book = store.materializeQueue(
                    listOf(first, second), PlaybackQueueKind.MANUAL, false, contextKey = "album:9",
                    bookTitleContext = true, bookTitleName = "Gold", bookTitleMembers = listOf(first, second),
                    bookQueueOrdinals = listOf(0, 1), audiobook = true, profileId = 1,
                )
                // A bookmark labelled Middle at ordinal 1, 30_000_000 µs in; it turns up as
                // profile 1's BOOK playlist.
                store.markBook(book, 1, 30_000_000, "Middle", 60_000_000)
                store.createPlaylist("Other", listOf(other), profileId = 2)
                // Materialized last, so it becomes the active queue; initialOrdinal 1 points its
                // checkpoint at the second occurrence, first, at 5_000 ms.
                store.materializeQueue(listOf(other, first), PlaybackQueueKind.MANUAL, false, initialOrdinal = 1, initialPositionMs = 5_000, profileId = 2)
            }
            // Everything reaches user state through the indexer; a fresh store reads it back.
            PlayerHost.closeStore()
            val store = PlayerHost.offMain { PlayerProcessStore.open(PlayerHost.app, 15)!! }
            val firstProfile = store.listPlaylists(1)
            // Only MUSIC playlists are compared, because the bookmark made a separate BOOK
            // playlist for profile 1.
            assertEquals(listOf(listOf(first, second)), firstProfile.filter { it.kind == PlaylistKind.MUSIC }.map { it.occurrences.map(PlaylistOccurrence::mediaId) })
            val marks = firstProfile.single { it.kind == PlaylistKind.BOOK }.marks
            assertEquals(listOf(Triple(1, 30_000_000L, "Middle")), marks.map { Triple(it.ordinal, it.positionUs, it.label) })
            assertEquals(mapOf("track:${first.hex()}" to StoredReaction(StoredPreference.LIKED), "album:ff" to StoredReaction(ownBanned = true)), store.loadReactions(1))
            assertEquals(listOf("Other"), store.listPlaylists(2).map { it.name })
            // Profile 1's reactions do not reach profile 2.
            assertTrue(store.loadReactions(2).isEmpty())
            // The queue last played belongs to the second profile and resumes where it stood.
            val active = store.loadActiveQueue()!!
            assertEquals(2, active.sourceProfileId)
            assertEquals(listOf(other, first), active.occurrences.map { it.mediaId })
            assertEquals(active.occurrences[1].occurrenceId, active.checkpoint.occurrenceId)
            assertEquals(5_000L, active.checkpoint.positionMs)
        } finally {
            PlayerHost.closeStore()
            indexer.destroy()
        }
    }
}
