/*
 * Indexes the sample library in one Robolectric process and checks what the player builds from the
 * published catalog: the category rows under the root, an album's tracks in cue order, A–Z
 * grouping and filtering, and a stored playlist projected into the tree. The library client and
 * the indexer are closed in finally so each run ends with both torn down.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.player.storage.PermanentPlaylist
import link.roadio.riff.player.storage.PlaylistOccurrence
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.ui.AzGroup
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.availableAzGroups
import link.roadio.riff.ui.filterAzItems
import link.roadio.riff.ui.projectPlaylists
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class PlayerLibraryJobTest {
    @Test
    fun indexedCatalogBecomesBrowseRows() {
        PlayerHost.library()
        val indexer = PlayerHost.startIndexer()
        val library = PlayerHost.Library()
        try {
            val root = library.indexed().root
            // single fails the test if the root has no child, or more than one, with that id.
            fun category(id: String) = root.children.single { it.id == id }.children
            fun labels(rows: List<BrowserItem>) = rows.map { it.label }
            assertEquals(listOf("ABBA", "The Band"), labels(category("category:artists")).sorted())
            assertEquals(listOf("First Album", "Gold", "◇ Singles"), labels(category("category:albums")).sorted())
            assertEquals(listOf("Pop", "Rock"), labels(category("category:genres")).sorted())
            assertEquals(listOf("Music"), labels(category("category:folders")))
            val gold = category("category:albums").single { it.label == "Gold" }
            assertEquals(listOf("Waterloo", "Mamma Mia"), labels(gold.children))
            // ABBA falls in A–C and The Band in T–V, so the leading article is kept when grouping.
            assertEquals(setOf(AzGroup.LATIN_AC, AzGroup.LATIN_TV), availableAzGroups(category("category:artists"), emptyList()))
            // Only Gold starts in G–I; First Album and ◇ Singles are filtered out.
            assertEquals(listOf("Gold"), labels(filterAzItems(category("category:albums"), listOf(AzGroup.LATIN_GI))))
            // A stored playlist joins the tree under Playlists, its entries resolved through the catalog.
            val waterloo = gold.children.first().mediaId!!
            val playlist = PermanentPlaylist(7, "Road", 8, listOf(PlaylistOccurrence(9, 0, waterloo)))
            // projectPlaylists returns a root with a Playlists category; the entry is resolved
            // back to its title through the media id taken from the indexed Gold album.
            val playlists = projectPlaylists(root, listOf(playlist), emptyList()).children.single { it.id == "category:playlists" }.children
            assertEquals(listOf("Road"), labels(playlists))
            assertEquals(listOf("Waterloo"), labels(playlists.single().children))
        } finally {
            library.close()
            indexer.destroy()
        }
    }
}
