/*
 * Unit tests of PlayerNavigationState on hand-built browser trees, without Android or the
 * controller. Each test builds a main-screen PlayerUiState over a small library, drives it through
 * openCategory, navigate, navigateParent and the A–Z search methods, and compares positions. Only
 * states passed to remember are stored in the navigation memory, as the controller stores each
 * state an action leads to. The last test reads that memory through roots and containers and
 * repairs it onto a reloaded tree without installing it.
 */
package link.roadio.riff.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PlayerNavigationStateTest {
    private val albums = HierarchyRoot.ALBUMS.categoryId
    private val playlists = HierarchyRoot.PLAYLISTS.categoryId
    private val nav = PlayerNavigationState()

    /**
     * Passes id as both of its first two arguments, so rows are matched by id alone; children keep
     * their vararg order.
     */
    private fun row(id: String, kind: BrowserKind, vararg children: BrowserItem, enabled: Boolean = true) =
        BrowserItem(id, id, kind, enabled = enabled, children = children.toList())

    /** Albums of two tracks each, a playlist, the AI category and a disabled one. */
    private fun library(vararg names: String) = row(
        "root", BrowserKind.ROOT,
        row(albums, BrowserKind.CATEGORY, *names.map { row(it, BrowserKind.ALBUM, row("$it-1", BrowserKind.TRACK), row("$it-2", BrowserKind.TRACK)) }.toTypedArray()),
        row(playlists, BrowserKind.CATEGORY, row("playlist:1", BrowserKind.PLAYLIST, row("playlist:1:1", BrowserKind.TRACK))),
        row("category:ai", BrowserKind.CATEGORY),
        row("category:folders", BrowserKind.CATEGORY, enabled = false),
    )

    /**
     * A main-screen state over root with an empty now-playing; every other field keeps its
     * default.
     */
    private fun main(root: BrowserItem) = PlayerUiState(screen = PlayerScreen.MAIN, root = root, nowPlaying = NowPlayingUiState())

    /** The controller remembers every state an action leads to. */
    private fun remember(state: PlayerUiState) = state.also(nav::rememberHierarchy)

    /**
     * The fields that place the screen in the hierarchy, compared as one list so a failure shows
     * them all.
     */
    private fun PlayerUiState.position() = listOf(browserPath, selectorIndex, selectorOffset, focusedItemId, azSteps)

    @Test
    fun aCategoryReopensWhereItWasLeftWhileThatPathStillExists() {
        // list is the albums category just opened; inC is album c opened from it, then with its
        // second track selected and focused.
        val list = remember(nav.openCategory(main(library("a", "b", "c")), albums))
        val inC = remember(nav.navigate(list, "c").copy(selectorIndex = 1, focusedItemId = "c-2"))

        // Reopening albums after going back to main restores the whole position inside c.
        assertEquals(inC.position(), nav.openCategory(openMain(inC), albums).position())
        // Once the album is gone from the library, the category opens at its top.
        val reloaded = nav.openCategory(openMain(inC).copy(root = library("a", "b")), albums)
        // After the reload drops c, the path is the category alone, with selection 0, offset 0, no
        // focus and no filter.
        assertEquals(listOf(listOf(albums), 0, 0, null, emptyList<AzGroup>()), reloaded.position())
    }

    @Test
    fun playlistsReopenAtTheirListNotInTheLastPlaylist() {
        // Entering playlist:1 is remembered too, yet reopening playlists lands on the category's
        // list.
        val list = remember(nav.openCategory(main(library("a")), playlists))
        remember(nav.navigate(list, "playlist:1"))
        assertEquals(listOf(playlists), nav.openCategory(main(list.root), playlists).browserPath)
    }

    @Test
    fun theAiCategoryIsMusicOnlyAndDisabledCategoriesDoNotOpen() {
        val music = main(library("a"))
        // assertSame shows the method returns the very same state when it does nothing: for the AI
        // category in audiobook mode, and for a disabled category.
        assertEquals(PlayerScreen.AI, nav.openCategory(music, "category:ai").screen)
        val books = music.copy(contentMode = ContentMode.AUDIOBOOK)
        assertSame(books, nav.openCategory(books, "category:ai"))
        assertSame(music, nav.openCategory(music, "category:folders"))
    }

    @Test
    fun backGoesToTheParentOnTheRowLeftAndFromTheTopToMainUnlessASearchIsOpen() {
        // Index 2 is row c, the third album.
        val list = remember(nav.openCategory(main(library("a", "b", "c")), albums).copy(selectorIndex = 2))
        val inC = nav.navigate(list, "c")
        // A track has no children, so navigating into it returns the same state.
        assertSame(inC, nav.navigate(inC, "c-1"))

        // Back from c returns to the albums list on row 2 with c focused, the row it was entered
        // from.
        assertEquals(listOf(listOf(albums), 2, 0, "c", emptyList<AzGroup>()), nav.navigateParent(inC).position())
        // Back from the category's top goes to main with an empty path.
        assertEquals(PlayerScreen.MAIN to emptyList<String>(), nav.navigateParent(list).let { it.screen to it.browserPath })
        val searching = list.copy(azDraftSteps = listOf(AzGroup.LATIN_AC))
        // An open A–Z draft blocks back, and the state comes back unchanged.
        assertSame(searching, nav.navigateParent(searching))
    }

    @Test
    fun cancellingASearchReturnsToWhereItOpenedAndBackspaceCommitsTheShorterFilter() {
        val list = remember(nav.openCategory(main(library("a", "b", "c")), albums).copy(selectorIndex = 2, focusedItemId = "c"))
        // With no albums, A–Z search does not open: the screen stays on hierarchy and no auto
        // entry is pending.
        val empty = list.copy(root = library())
        assertEquals(PlayerScreen.HIERARCHY to false, nav.openAzSearch(empty).let { it.screen to it.azAutoEntryPending })

        val searching = nav.openAzSearch(list)
        assertEquals(PlayerScreen.AZ_SEARCH to emptyList<AzGroup>(), searching.screen to searching.azDraftSteps)
        // moved stands for a search under way: a new selection and two draft groups.
        val moved = searching.copy(selectorIndex = 0, focusedItemId = "a", azDraftSteps = listOf(AzGroup.LATIN_AC, AzGroup.LATIN_DF))
        val cancelled = nav.cancelAzSearch(moved)
        assertEquals(PlayerScreen.HIERARCHY, cancelled.screen)
        assertEquals(list.position(), cancelled.position())
        assertNull(cancelled.azDraftSteps)

        // Backspace applies what is left of the draft; the old selection belonged to another list.
        val shorter = nav.backspaceAzSearch(moved)
        // Backspace drops the last draft group and commits the rest as the filter, so azSteps and
        // azDraftSteps both hold LATIN_AC.
        assertEquals(listOf(AzGroup.LATIN_AC) to listOf(AzGroup.LATIN_AC), shorter.azSteps to shorter.azDraftSteps)
        // Cancelling after a backspace keeps the committed filter and puts the selection at the
        // top, not where it was before the search.
        assertEquals(listOf(listOf(albums), 0, 0, null, listOf(AzGroup.LATIN_AC)), nav.cancelAzSearch(shorter).position())
    }

    @Test
    fun aReloadMovesRememberedPositionsOntoTheNewTree() {
        val old = library("a", "b", "c", "d")
        val list = remember(nav.openCategory(main(old), albums).copy(selectorIndex = 2, selectorOffset = 40, focusedItemId = "c"))
        val inC = remember(nav.navigate(list, "c"))
        // Builds reload orders from inC and the new tree, using the live roots and containers, and
        // returns a repaired copy of the memory.
        fun repaired(new: BrowserItem) =
            nav.repairedCopy(old, new, AzReloadOrders(navigationOrderRequests(inC, new, nav.roots, nav.containers)))

        // An album added ahead of the remembered one shifts the selection and keeps its scroll.
        val grown = repaired(library("0", "a", "b", "c", "d"))
        // One album inserted ahead of c moves its remembered index from 2 to 3, and the offset of
        // 40 carries over.
        assertEquals(listOf(listOf(albums), 3, 40, "c"), grown.containers.getValue(listOf(albums)).position())
        assertEquals(listOf(albums, "c"), grown.roots.getValue(HierarchyRoot.ALBUMS).browserPath)

        // The album that was open is gone: its parent is remembered instead, on the album after it.
        val shrunk = repaired(library("a", "b", "d"))
        // In a, b, d the album after c is d, at index 2, and the offset resets to 0.
        assertEquals(listOf(listOf(albums), 2, 0, "d"), shrunk.roots.getValue(HierarchyRoot.ALBUMS).position())
        // Only the category's container is left; the entry for the removed album is dropped.
        assertEquals(setOf(listOf(albums)), shrunk.containers.keys)
        // The live memory stays as it was until the reload is installed.
        assertEquals(listOf(albums, "c"), nav.roots.getValue(HierarchyRoot.ALBUMS).browserPath)
    }

    /**
     * The same position fields on a remembered snapshot, without the A–Z steps.
     */
    private fun HierarchyNavigationSnapshot.position() = listOf(browserPath, selectorIndex, selectorOffset, focusedItemId)
}
