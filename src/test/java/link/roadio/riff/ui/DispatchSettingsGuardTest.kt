/*
 * Checks that, with the UI config's applicationMode set to automotive, dispatch refuses opening
 * settings, the SAF grant selector and a new playlist, each with its own status, and that the
 * recovery action still opens settings. GuardedApp launches the app and records statuses. Each
 * refused call clears them, dispatches, and waits for the expected status.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.storage.DirectoryOpeningLinux
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the controller's dispatch refuses on a head unit that has no motion data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UiApp.SCREEN, shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class DispatchSettingsGuardTest {
    private val ui = UiApp()

    @After
    fun close() = ui.close()

    @Test
    fun settingsAndPlaylistChangesAreRefusedUntilSettingsAreHeld() {
        PlayerHost.put("ui_config.json", """{"applicationMode":"automotive"}""".toByteArray())
        // GuardedApp's init launches the app, so the config written above is already in place when
        // the app starts.
        val app = GuardedApp(ui)
        app.refused(PlayerUiAction.OpenSettings, "Motion input unavailable; hold Settings to open")
        app.refused(PlayerUiAction.OpenSafGrantSelector, "Settings are unavailable under the current restrictions")
        app.refused(PlayerUiAction.RequestNewPlaylist, "Playlist changes are unavailable right now")
        // The refusals leave the screen on main and open no name dialog.
        assertEquals(PlayerScreen.MAIN, ui.state.screen)
        assertNull(ui.state.playlistNameRequest)

        // Recovery opens settings, and from there the SAF grant selector that was refused on main
        // opens.
        ui.dispatch(PlayerUiAction.OpenSettingsRecovery)
        ComposeScreen.shows(PlayerScreen.SETTINGS)
        ui.dispatch(PlayerUiAction.OpenSafGrantSelector)
        ComposeScreen.shows(PlayerScreen.SAF_GRANTS)
    }
}
