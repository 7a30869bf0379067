/*
 * Drives the settings screens of the launched app and checks what each one saves, per profile, in
 * the player's process store. Drafts are made on the Settings screen and reach the store only on
 * Save; Cancel leaves both the stored settings and the active profile as they were. The More
 * settings path then sets the screen size by diagonal and by card calibration, adds a media folder
 * through a stubbed picker result, and moves the data to a mounted card, each result checked in
 * the store or the root bootstrap preferences.
 */
package link.roadio.riff.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.player.core.settings.PlayerColorScheme
import link.roadio.riff.player.core.settings.PlayerDataLocation
import link.roadio.riff.player.core.settings.PlayerDiagonalChoice
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.storage.grantedTree
import link.roadio.riff.storage.root.RootBootstrap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UiApp.SCREEN, shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class UiSettingsTest {
    private val ui = UiApp()
    /**
     * A getter, so each use asks PlayerProcessStore for the store current at that moment instead
     * of holding one.
     */
    private val store get() = PlayerProcessStore.current()!!

    @After
    fun close() = ui.close()

    /**
     * Reads one profile's saved settings from the store at PlayerDataLocation.HU.
     */
    private fun settings(profile: Int) = store.loadSettingsForProfile(profile, PlayerDataLocation.HU)

    /**
     * The Cancel button's height in pixels, compared before and after a screen size is saved to
     * tell whether the controls were scaled.
     */
    private fun buttonHeight() = ComposeScreen.node("Cancel settings").size.height

    /**
     * Depth-first search of the view tree, returning the first CalibrationScreenView in child
     * order, or null when none is attached.
     */
    private fun calibration(view: View): CalibrationScreenView? = when (view) {
        is CalibrationScreenView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { calibration(view.getChildAt(it)) }
        else -> null
    }

    /** Taps the calibration's OK, the last control of its bottom bar, once a draw has laid the bar out. */
    private fun accept(view: CalibrationScreenView) {
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        // At 95% of the width and height, the tap lands near the bottom-right corner, where the
        // bar's last control sits.
        ComposeScreen.tap(view, view.width * 0.95f, view.height * 0.95f)
    }

    @Test
    fun draftsSaveOrCancelPerProfileThemeAndMoreSettings() {
        ui.launch()
        ComposeScreen.longClick("Settings")
        ComposeScreen.shows(PlayerScreen.SETTINGS)
        ComposeScreen.click("Theme: Day")
        ComposeScreen.node("Theme: Day; selected")
        ComposeScreen.click("Cancel settings")
        ComposeScreen.shows(PlayerScreen.MAIN)
        // Cancel discards the Day draft: neither the UI state nor profile 1's stored scheme moves
        // from SYSTEM.
        assertEquals(ColorScheme.SYSTEM, ui.state.settings.colorScheme)
        assertEquals(PlayerColorScheme.SYSTEM, settings(1).colorScheme)

        // User 2 gets its own theme and becomes the active profile.
        ComposeScreen.longClick("Settings")
        ComposeScreen.click("User: User 2")
        ComposeScreen.click("Theme: Night")
        ComposeScreen.click("Long press plays: Yes")
        ComposeScreen.click("Save settings")
        ComposeScreen.shows(PlayerScreen.MAIN)
        // Saving with User 2 selected makes profile 2 active and writes only its settings, so
        // profile 1 keeps SYSTEM.
        assertEquals(2, store.activeProfile())
        assertEquals(PlayerColorScheme.NIGHT, settings(2).colorScheme)
        assertTrue(settings(2).longPressStartsPlayback)
        assertEquals(PlayerColorScheme.SYSTEM, settings(1).colorScheme)

        // User 1 shows its own theme, which follows the system; cancel keeps user 2.
        ComposeScreen.longClick("Settings")
        ComposeScreen.click("User: User 1")
        // Switching the draft's user shows that user's stored theme; profile 1's SYSTEM scheme is
        // labelled Automatic.
        ComposeScreen.node("Theme: Automatic; selected")
        ComposeScreen.click("Cancel settings")
        ComposeScreen.shows(PlayerScreen.MAIN)
        assertEquals(2, store.activeProfile())

        // More settings: the screen's size, measured two ways, media folders and the data's storage.
        ComposeScreen.longClick("Settings")
        // Measured before any size is chosen, as the baseline for the growth check after saving.
        val buttonHeight = buttonHeight()
        ComposeScreen.click("More…")
        ComposeScreen.shows(PlayerScreen.SETTINGS_MORE)
        ComposeScreen.click("Screen size: Screen diagonal")
        ComposeScreen.shows(PlayerScreen.SCREEN_DIAGONAL)
        ComposeScreen.click("6.8 inches")
        ComposeScreen.shows(PlayerScreen.SETTINGS_MORE)
        ComposeScreen.click("Save more settings")
        ComposeScreen.until { ui.state.status == "More settings saved" }
        assertEquals(PlayerDiagonalChoice.DIAGONAL, settings(2).diagonal)
        // Pixels per inch from the screen qualifier's 1024 by 600: hypot(1024, 600) ≈ 1186.8,
        // divided by 6.8 inches ≈ 174.5, within 0.5.
        assertEquals(Math.hypot(1024.0, 600.0) / 6.8, settings(2).calibrationPpiX!!.toDouble(), 0.5)

        // The chosen size scales the screen: controls grow, so More… moves to the next page.
        ComposeScreen.until { buttonHeight() > buttonHeight }
        // The larger controls push More… off the first page, so from here on it is reached through
        // Next page.
        ComposeScreen.click("Next page")
        ComposeScreen.click("More…")
        ComposeScreen.click("Screen size: Card calibration")
        ComposeScreen.shows(PlayerScreen.CALIBRATION)
        val calibration = calibration(ui.activity.get().window.decorView)!!
        // User 2's night theme paints the screens.
        assertEquals(UiPalette.night(UiConfig.load(ui.app)).background, calibration.palette.background)
        accept(calibration)
        ComposeScreen.shows(PlayerScreen.SETTINGS_MORE)
        ComposeScreen.click("Save more settings")
        ComposeScreen.until { ui.state.status == "More settings saved" }
        assertEquals(PlayerDiagonalChoice.CARD, settings(2).diagonal)
        // Card calibration is saved both as the stored PlayerDiagonalChoice and as the UI state's
        // DiagonalChoice.
        assertEquals(DiagonalChoice.CARD, ui.state.settings.diagonal)

        // Another media folder, picked and saved.
        val books = grantedTree("Audiobooks")
        // Any persisted grant on the tree is released first, so the final check can pass only if
        // saving the picked folder persists the read grant.
        ui.app.contentResolver.releasePersistableUriPermission(books, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        ComposeScreen.click("Next page")
        ComposeScreen.click("More…")
        ComposeScreen.click("Media folders…")
        ComposeScreen.shows(PlayerScreen.SAF_GRANTS)
        ComposeScreen.click("Add..")
        // The Add.. click starts a picker for a result, and that intent is answered with RESULT_OK
        // and the tree's URI, as a document picker would return it.
        val picker = shadowOf(ui.activity.get()).nextStartedActivityForResult
        shadowOf(ui.activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(books).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        ComposeScreen.node("Audiobooks · primary")
        ComposeScreen.click("Save media folder changes")
        ComposeScreen.shows(PlayerScreen.SETTINGS_MORE)
        assertTrue(ui.app.contentResolver.persistedUriPermissions.any { it.uri == books && it.isReadPermission })

        // A card comes in, and the data moves there.
        ui.card()
        ComposeScreen.click("Save data on Internal storage…")
        ComposeScreen.shows(PlayerScreen.DATA_STORAGE)
        // Its warning shows whole, not cut at the bound other texts get.
        assertTrue(ComposeScreen.nodes().any { it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text == DATA_STORAGE_WARNING })
        ComposeScreen.click("Card")
        ComposeScreen.click("Move application data to selected storage")
        ComposeScreen.click("Save data on Card…")
        ComposeScreen.shows(PlayerScreen.DATA_STORAGE)
        assertEquals("SD", RootBootstrap(ui.app).getString("location", null))
        // Settings saved before the move, such as the active profile's CARD calibration, are read
        // back from the SD location after it.
        assertEquals(PlayerDiagonalChoice.CARD, store.loadSettings(PlayerDataLocation.SD).diagonal)
    }
}
