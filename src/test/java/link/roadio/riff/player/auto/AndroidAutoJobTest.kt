/*
 * Runs the whole car path in one Robolectric process: the sample library is written, a raw decoder
 * registered, the indexer and playback session started, and the Android Auto browser service bound
 * so a framework MediaBrowser can connect to it. Browsing waits until the library client reports a
 * finished index, then walks the root, the album list and one album. A play request is then fed
 * straight into the host session's callback binder, and the test waits for the controller to
 * report playback of the chosen track.
 */
package link.roadio.riff.player.auto

import android.content.ComponentName
import android.content.Intent
import android.media.browse.MediaBrowser
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.os.Process
import android.service.media.MediaBrowserService
import java.util.concurrent.ConcurrentHashMap
import link.roadio.riff.indexer.android.DeviceAudioTrack
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.storage.DirectoryOpeningLinux
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class, DeviceAudioTrack::class])
class AndroidAutoJobTest {
    private val app = PlayerHost.app
    private val children = ConcurrentHashMap<String, List<MediaBrowser.MediaItem>>()

    /**
     * Clears any earlier result for this parent so the wait cannot pass on stale rows; an empty
     * delivery is never stored, so a parent whose children stay empty ends in PlayerHost.waitFor's
     * timeout.
     */
    private fun MediaBrowser.load(parentId: String): List<MediaBrowser.MediaItem> {
        children.remove(parentId)
        subscribe(parentId, object : MediaBrowser.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: MutableList<MediaBrowser.MediaItem>) {
                if (items.isNotEmpty()) children[parentId] = items.toList()
            }
        })
        PlayerHost.waitFor { children.containsKey(parentId) }
        return children.getValue(parentId)
    }

    @Test
    fun carHostBrowsesTheLibraryAndPlaysATrack() {
        // The library files and the raw decoder are in place before the indexer starts;
        // startIndexer also sets the indexer's process name for the rest of the test.
        PlayerHost.library()
        PlayerHost.rawDecoder()
        val indexer = PlayerHost.startIndexer()
        val (playback, player) = PlayerHost.session()
        val component = ComponentName(app, AndroidAutoBrowserService::class.java)
        val auto = Robolectric.buildService(AndroidAutoBrowserService::class.java).create()
        val intent = Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component)
        PlayerHost.bind(intent, auto.get().onBind(intent)!!)
        val browser = MediaBrowser(app, component, MediaBrowser.ConnectionCallback(), null)
        val library = PlayerHost.Library()
        try {
            library.indexed()
            browser.connect()
            PlayerHost.waitFor { browser.isConnected }
            assertEquals("aa-root", browser.root)
            assertEquals(listOf("Album", "Artist", "Folder", "Queue"), browser.load(browser.root).map { it.description.title.toString() })
            val albums = browser.load("aa-album")
            // Sorted because only membership is checked; the loose single appears under "◇
            // Singles".
            assertEquals(listOf("First Album", "Gold", "◇ Singles"), albums.map { it.description.title.toString() }.sorted())
            val gold = browser.load(albums.single { it.description.title == "Gold" }.mediaId!!)
            assertEquals(listOf("Play all", "Waterloo", "Mamma Mia"), gold.map { it.description.title.toString() })
            assertTrue(gold.all { it.isPlayable })

            // The car's play request, as the system hands it to the host session.
            val session = AndroidAutoBrowserService::class.java.getDeclaredField("hostSession").apply { isAccessible = true }.get(auto.get()) as MediaSession
            val host = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session) as ISessionCallback
            host.onPlayFromMediaId("com.google.android.projection.gearhead", Process.myPid(), Process.myUid(), gold.last().mediaId, null)
            // Polls in 5 ms steps of the main looper instead of the default 100.
            PlayerHost.waitFor(stepMs = 5) { player.isPlaying }
            assertEquals("Mamma Mia", player.mediaMetadata.title)
        } finally {
            // Teardown runs even when an assertion fails: browser and client first, then the
            // controller and the three services.
            browser.disconnect()
            library.close()
            player.release()
            auto.destroy()
            playback.destroy()
            indexer.destroy()
        }
    }
}
