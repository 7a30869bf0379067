package link.roadio.riff.ui

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import com.android.externalstorage.ExternalStorageProvider
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.storage.root.RootBootstrap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UiApp.SCREEN, shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class UiStartTest {
    private val ui = UiApp()
    private val app = ui.app

    @After
    fun close() = ui.close()

    @Test
    fun startWaitsForStorageThenAsksForAFolderThenShowsMain() {
        PlayerHost.library()
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        val music = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Music")
        app.contentResolver.releasePersistableUriPermission(music, flags)
        // The data was moved to a card that is not in.
        RootBootstrap(app).edit().putString("location", "SD").putString("portable_volume_id", "abcd-1234").commit()
        ShadowApplication.setProcessName("${app.packageName}:indexer")
        ui.start()
        ComposeScreen.until { "Waiting for USB/SD storage…" in ComposeScreen.texts() }
        assertTrue("Waiting for selected storage…" in ComposeScreen.texts())

        // The card comes back; the next retry starts the player on it and asks for a media folder.
        ui.card()
        ui.services()
        ComposeScreen.shows(PlayerScreen.SAF_GRANTS)
        ComposeScreen.click("Add..")
        val picker = shadowOf(ui.activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(ui.activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(music).addFlags(flags))
        ComposeScreen.click("Save media folder changes")
        ComposeScreen.shows(PlayerScreen.SETTINGS_MORE)
        ComposeScreen.click("Close more settings without saving")
        ComposeScreen.click("Cancel settings")
        ComposeScreen.shows(PlayerScreen.MAIN)
        ComposeScreen.until { ui.category("category:albums").size == 3 }
        assertEquals("Card", ui.state.activeDataStorageLabel)
    }
}
