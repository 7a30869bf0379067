/*
 * Drives a real media session under Robolectric from start to finish. It starts the indexer and a
 * session, loads the Gold album as a manual queue, plays it, and changes shuffle, repeat and
 * position through the controller. These changes must reach the stored queue checkpoint. The test
 * then tears down the service and the store, and a new session must resume the same track,
 * position and modes. State is checked by polling PlayerHost.waitFor rather than read at once.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.Player
import link.roadio.riff.indexer.android.DeviceAudioTrack
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.ui.ContentMode
import link.roadio.riff.ui.contextualPlayProjection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class, DeviceAudioTrack::class])
class PlaybackJobTest {
    private val app = PlayerHost.app

    @Test
    fun sessionPlaysStoredQueueAndRestoresItsPosition() {
        PlayerHost.library()
        PlayerHost.rawDecoder()
        val indexer = PlayerHost.startIndexer()
        // Declared var so the restart below can rebind both, and the finally block then releases
        // the newest pair.
        var (service, controller) = PlayerHost.session()
        val library = PlayerHost.Library()
        try {
            val root = library.indexed().root
            // The process store only becomes current once the session has opened it.
            PlayerHost.waitFor { PlayerProcessStore.current() != null }
            val store = PlayerProcessStore.current()!!
            val albums = root.children.single { it.id == "category:albums" }
            val gold = albums.children.single { it.label == "Gold" }
            PlayerHost.offMain {
                // Store writes go through offMain; the projection's !! fails the test if Gold
                // cannot be played in its albums context.
                materializeManualQueue(store, store.activeProfile(), contextualPlayProjection(albums, gold.id)!!, root, ContentMode.MUSIC)
            }
            // A queue chosen from the library starts playing at once.
            PlayerPlaybackBridge.requestQueueReload()
            PlayerHost.waitFor(stepMs = 5) { controller.isPlaying }
            assertEquals("Waterloo", controller.mediaMetadata.title)
            controller.setShuffleModeEnabled(true)
            controller.setRepeatMode(Player.REPEAT_MODE_ALL)
            controller.pause()
            controller.seekTo(400)
            // Shuffle, repeat, the 400 ms seek and the pause count only once they appear in the
            // stored checkpoint, not just on the controller.
            PlayerHost.waitFor(stepMs = 5) { store.loadActiveQueue()!!.checkpoint.let { it.shuffle && it.repeat && it.positionMs == 400L && !it.playWhenReady } }
            controller.seekToNext()
            PlayerHost.waitFor(stepMs = 5) { controller.mediaMetadata.title == "Mamma Mia" }
            controller.seekToPrevious()
            PlayerHost.waitFor(stepMs = 5) { controller.mediaMetadata.title == "Waterloo" }

            // The checkpoint travels to user state; a new store and service resume from it. Marked a
            // book, the album now plays at the profile's audiobook speed.
            assertEquals(1f, controller.playbackParameters.speed)
            // TWELVE_TENTHS is the 1.2 speed awaited after the restart.
            store.saveAudiobookSpeed(store.activeProfile(), AudiobookSpeed.TWELVE_TENTHS)
            store.setAudiobookOverride(gold.id, StoredAudiobookOverride.BOOK)
            controller.release()
            service.destroy()
            // Closing the store makes the next session open a new one, so what follows is read
            // back from persisted state.
            PlayerHost.closeStore()
            PlayerHost.session().let { service = it.first; controller = it.second }
            PlayerHost.waitFor { controller.playbackState == Player.STATE_READY }
            assertEquals("Waterloo", controller.mediaMetadata.title)
            assertEquals(400L, controller.currentPosition)
            assertTrue(controller.shuffleModeEnabled)
            assertEquals(Player.REPEAT_MODE_ALL, controller.repeatMode)
            PlayerHost.waitFor { controller.playbackParameters.speed == 1.2f }
        } finally {
            // Releases whichever controller and service are current, including the pair from the
            // restart.
            controller.release()
            library.close()
            service.destroy()
            indexer.destroy()
        }
    }
}
