package link.roadio.riff.ui

import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.util.concurrent.CopyOnWriteArrayList
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.storage.root.RootBootstrap
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The app at its main screen, every status it shows from then on recorded. */
internal class GuardedApp(val ui: UiApp) {
    private val statuses = CopyOnWriteArrayList<String>()

    init {
        ui.launch()
        ui.controller.observe { statuses += it.status }
    }

    /** Sends [action] and waits for the [status] that refuses it. */
    fun refused(action: PlayerUiAction, status: String) {
        statuses.clear()
        ui.dispatch(action)
        ComposeScreen.until { status in statuses }
    }
}

/** What the controller's dispatch refuses while a playlist change is under way or the data card is out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UiApp.SCREEN, shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class DispatchGuardsTest {
    private val ui = UiApp()

    @After
    fun close() = ui.close()

    @Test
    fun playlistChangesWaitForTheOneUnderWayAndWhatNeedsTheDataCardWaitsForTheCard() {
        RootBootstrap(ui.app).edit().putString("location", "SD").putString("portable_volume_id", "abcd-1234").commit()
        val card = ui.card()
        val app = GuardedApp(ui)

        // Leaving before the AI draft is made ends the change all the same.
        ui.dispatch(PlayerUiAction.OpenAiPlaylistSelector)
        ui.dispatch(PlayerUiAction.OpenMain)
        ComposeScreen.until { !ui.state.playlistMutationInProgress }

        // While the AI draft is made, another change is refused.
        ui.dispatch(PlayerUiAction.OpenAiPlaylistSelector)
        app.refused(PlayerUiAction.RequestNewPlaylist, "Playlist changes are unavailable right now")
        ComposeScreen.until { !ui.state.playlistMutationInProgress }
        assertNull(ui.state.playlistNameRequest)

        // While a playlist is written, every action waits: back leaves the name dialog open.
        ui.dispatch(PlayerUiAction.OpenMain)
        listOf("Albums", "Gold", "Actions for Waterloo", "Add to playlist…", "New Playlist").forEach(ComposeScreen::click)
        ComposeScreen.type("playlist:name-input", "Road")
        ComposeScreen.click("OK")
        ui.dispatch(PlayerUiAction.CancelPlaylistName)
        assertNotNull(ui.state.playlistNameRequest)
        ComposeScreen.until { ui.state.status == "Created playlist Road with 1 track" }

        // The card is pulled: an open name dialog tells why nothing is saved; elsewhere the status does.
        ui.dispatch(PlayerUiAction.RequestPlaylistRename(ui.category("category:playlists").single().playlistId!!))
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED)
        ui.app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)))
        ComposeScreen.until { !ui.state.selectedStorageAvailable }
        ui.dispatch(PlayerUiAction.ConfirmPlaylistName)
        ComposeScreen.until { ui.state.playlistMutationError == "Selected external storage is unavailable" }
        ui.dispatch(PlayerUiAction.CancelPlaylistName)
        app.refused(PlayerUiAction.TogglePlayback, "Selected external storage is unavailable")
        assertFalse(ui.session.playWhenReady)
    }
}
