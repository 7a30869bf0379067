/*
 * Drives the launched app through its Compose semantics as a user would: from Albums, through an
 * A-Z filter, to a row's actions, adding two rows to one new playlist. ComposeScreen clicks each
 * labelled control once it is enabled, and the test then waits for the screen tag or texts the
 * next step needs. The final checks read the controller's state and its playlists category.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.storage.DirectoryOpeningLinux
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UiApp.SCREEN, shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class UiBrowseTest {
    private val ui = UiApp()

    @After
    fun close() = ui.close()

    @Test
    fun browseSearchAToZAndAddRowsToAPlaylist() {
        ui.launch()
        ComposeScreen.click("Albums")
        ComposeScreen.shows(PlayerScreen.HIERARCHY)
        // Both albums must show before the filter, so the later absence of First Album proves the
        // GHI group filtered it out, not that the list had yet to load.
        ComposeScreen.until { ComposeScreen.texts().containsAll(listOf("First Album", "Gold")) }
        ComposeScreen.click("A-Z search")
        ComposeScreen.shows(PlayerScreen.AZ_SEARCH)
        ComposeScreen.click("GHI A-Z group")
        ComposeScreen.click("Apply and close A-Z search")
        ComposeScreen.shows(PlayerScreen.HIERARCHY)
        ComposeScreen.until { "Gold" in ComposeScreen.texts() && "First Album" !in ComposeScreen.texts() }
        ComposeScreen.click("Gold")
        ComposeScreen.until { ComposeScreen.texts().containsAll(listOf("Waterloo", "Mamma Mia")) }

        // A row's actions put it in a new playlist, which then opens.
        ComposeScreen.click("Actions for Waterloo")
        ComposeScreen.shows(PlayerScreen.ROW_ACTIONS)
        ComposeScreen.click("Add to playlist…")
        ComposeScreen.shows(PlayerScreen.PLAYLIST_SELECTOR)
        ComposeScreen.click("New Playlist")
        ComposeScreen.type("playlist:name-input", "Road")
        ComposeScreen.click("OK")
        // The new playlist opens in place of the dialog: the hierarchy root switches to playlists,
        // and the dialog's title leaves the screen before the status is read.
        ComposeScreen.until { ui.state.hierarchyRoot == HierarchyRoot.PLAYLISTS && "New playlist" !in ComposeScreen.texts() }
        assertEquals("Created playlist Road with 1 track", ui.state.status)

        // Albums reopens where it was left, and another row joins the playlist, picked by name.
        ComposeScreen.click("Main menu")
        ComposeScreen.click("Albums")
        ComposeScreen.click("Actions for Mamma Mia")
        ComposeScreen.click("Add to playlist…")
        ComposeScreen.click("Road")
        ComposeScreen.until { ui.state.status == "Added 1 track to Road" }
        // The playlist keeps rows in the order they were added: Waterloo first, then Mamma Mia.
        assertEquals(listOf("Waterloo", "Mamma Mia"), ui.category("category:playlists").single().children.map { it.label })
        ComposeScreen.shows(PlayerScreen.HIERARCHY)
    }
}
