/*
 * Builds a small music root on disk, scans it with the cuetree Indexer and checks what
 * CuetreeBrowserTree and CuetreeTrackCatalog make of the resulting Snapshot. Each test calls
 * snapshot() once, so it gets its own Music folder holding a cue-sheet album over one WAVE file
 * and a two-track FLAC album. The tests check four things: browse rows and browser lookups agree,
 * playback lookups bind a track to its root and its context, audiobook overrides split the music
 * and audiobook models, and analysis records become per-media features.
 */
package link.roadio.riff.player.library

import java.nio.file.Files
import link.roadio.cuegrain.TestMedia
import link.roadio.cuetree.Indexer
import link.roadio.cuetree.MockMediaID
import link.roadio.cuetree.RootSpec
import link.roadio.cuetree.Snapshot
import link.roadio.riff.indexer.core.analysis.AnalysisGenre
import link.roadio.riff.indexer.core.analysis.AnalysisRecord
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.analysis.AnalysisState
import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserKind
import link.roadio.riff.ui.rowKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Browse rows and playback lookups over a catalog scanned by cuetree, as the indexer publishes it. */
class PlayerLibraryRulesTest {
    @get:Rule val temp = TemporaryFolder()
    private val identity = MockMediaID()

    private fun snapshot(): Snapshot {
        val root = temp.newFolder("Music").toPath()
        fun put(path: String, bytes: ByteArray) = root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.write(it, bytes) }
        put("Live/live.wav", TestMedia.wave(TestMedia.noise(1, 352_800)))
        // Cue times are minutes:seconds:frames, so Song's INDEX 01 00:01:00 starts at one second,
        // the 1_000_000 µs checked as beginUs in the second test.
        put("Live/live.cue", TestMedia.latin("PERFORMER \"Eve\"\nTITLE \"Live Night\"\nFILE \"live.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Song\"\n    INDEX 01 00:01:00\n"))
        // Writes Blue/01.flac and Blue/02.flac, tagged as tracks 1 and 2 of album Blue by Ann in
        // genre Rock, with no art.
        for (n in 1..2) put("Blue/0$n.flac", TestMedia.flac("TITLE=Blue $n", "ARTIST=Ann", "ALBUM=Blue", "TRACKNUMBER=$n", "GENRE=Rock", art = null))
        // Scans the one root starting from an empty snapshot; the root identity root-1 is the
        // value whose hash the binding check in the second test expects.
        return Indexer(identity, ttl = 0).scan(listOf(RootSpec("posix", root.toString(), identity = "root-1")), Snapshot.empty(identity.scheme), 1)
    }

    /**
     * single throws unless exactly one child matches, so these helpers also assert that labels and
     * ids are unique among siblings.
     */
    private fun BrowserItem.child(label: String) = children.single { it.label == label }
    private fun BrowserItem.category(id: String) = children.single { it.id == id }

    @Test
    fun rowsKeysAndIdsAgree() {
        val snapshot = snapshot()
        // The empty set is the excluded genre ids, which the analysis test fills with 7.
        val model = CuetreeBrowserTree.build(snapshot, PlayerLibraryProjection(), emptySet()).music
        val catalog = model.playbackCatalog as CuetreeTrackCatalog
        val browser = catalog.browser
        for (category in listOf("category:albums", "category:artists", "category:genres", "category:folders")) {
            val rows = model.root.category(category).children
            // For every row, the key derived from its list position must carry the row's own id
            // and label, and finding the id again must return an equal row.
            rows.indices.forEach { index ->
                assertEquals(rows[index].id, rows.rowKey(index).id)
                assertEquals(rows[index].label, rows.rowKey(index).label)
                assertEquals(rows[index], browser.find(rows[index].id))
            }
        }
        // The cue sheet's WAVE file lists as a container of its tracks inside its folder.
        val live = model.root.category("category:folders").children.single().child("Live")
        val container = live.children.single()
        assertEquals(listOf("Intro", "Song"), container.children.map { it.label })
        assertEquals(container.children, browser.find(container.id)!!.children)
        val blue = model.root.category("category:albums").child("Blue")
        val albumRecord = browser.rowRecord("albums", blue.id)!!
        assertEquals(blue.id, browser.rowIdentity("albums", albumRecord))
        assertNull(browser.rowRecord("artists", blue.id))
        assertEquals(listOf("Blue 1", "Blue 2"), browser.tracks(blue.id).map { it.label })
        val first = blue.children.first()
        // A track key is track: plus the media id in hex, and it maps back to exactly that one id.
        assertEquals(setOf(first.mediaId), browser.mediaIds("track:${first.mediaId!!.hex()}"))
        assertNull(parseMediaId("xyz"))
    }

    @Test
    fun bindingsResolveAgainstTheGrantedRootAndTheirContext() {
        val snapshot = snapshot()
        val catalog = CuetreeTrackCatalog(snapshot, PlayerLibraryProjection())
        val album = snapshot.albums.single { it.title == "Live Night" }
        // Album keys print the id as unsigned hex, so an id of -1 becomes ffffffffffffffff with no
        // sign; children[1] is the cue sheet's second track, Song.
        val song = catalog.browser.find("album:${album.id.toULong().toString(16)}")!!.children[1]
        // With its album as context, the track's context binding equals its source binding; the
        // context-free lookup at the end gets none.
        val track = catalog.lookup(song.mediaId!!, "album:${album.id.toULong().toString(16)}", 1)
        // Root bindings hash the root identity as the player's SAF lookup does.
        assertEquals(nativeXxh3("root-1".toByteArray()), track.sources.single().rootBindingId)
        assertEquals(1_000_000L, track.sources.single().beginUs)
        assertEquals("Song", track.row!!.label)
        assertEquals(track.sources.single().bindingId, track.contextBindingId)
        assertNull(catalog.lookup(song.mediaId!!).contextBindingId)
    }

    @Test
    fun audiobookOverridesMoveTitlesBetweenModes() {
        val snapshot = snapshot()
        val blueKey = "album:${snapshot.albums.single { it.title == "Blue" }.id.toULong().toString(16)}"
        val models = CuetreeBrowserTree.build(snapshot, PlayerLibraryProjection(audiobookOverrides = mapOf(blueKey to StoredAudiobookOverride.BOOK)), emptySet())
        fun titles(model: PlayerLibraryModel) = model.root.category("category:albums").children.map { it.label }.toSet()
        assertEquals(setOf("Blue"), titles(models.forMode(StoredContentMode.AUDIOBOOK)))
        assertTrue("Blue" !in titles(models.music))
        assertEquals("Titles", models.audiobook.root.category("category:albums").label)
        val blue = models.audiobook.root.category("category:albums").child("Blue")
        assertTrue(blue.children.all { it.audiobook && !it.aiReactionEligible })
        // The music model still reports the overridden tracks as effective book ids, while its
        // audiobookMediaIds stays empty.
        assertEquals(blue.children.map { it.mediaId }.toSet(), models.music.effectiveBookMediaIds)
        assertTrue(models.music.audiobookMediaIds.isEmpty())
    }

    @Test
    fun analysisBecomesModelFeatures() {
        val snapshot = snapshot()
        val song = snapshot.nodes.single { it.attributes["title"]?.single() == "Blue 2" }.id
        val record = AnalysisRecord(
            song, aiState = AnalysisState.AVAILABLE, arousal = 0.5f, arousalConfidence = 0.9f, valence = -0.25f, valenceConfidence = 0.8f,
            genres = listOf(AnalysisGenre(3, 0.7f), AnalysisGenre(7, 0.9f)), trackGainQ8 = -300,
        )
        // Genre 7 is excluded and genre 3 is named Jazz; the analysis snapshot's first argument,
        // 4, comes back as augmentationGeneration.
        val models = CuetreeBrowserTree.build(snapshot, PlayerLibraryProjection(), setOf(7L), AnalysisSnapshot(4, listOf(record)), mapOf(3L to (3L to "Jazz")))
        // Converts the cuetree node id to the indexer's MediaId: a null lo becomes 0, with the
        // third argument false.
        val id = link.roadio.riff.indexer.core.media.MediaId(song.hi, song.lo ?: 0L, song.lo != null)
        assertEquals(0.5f, models.music.aiFeaturesByMediaId.getValue(id).arousal)
        // The excluded genre loses to the next named one.
        assertEquals(PlayerTopInferredGenre(3, "Jazz", 0.7f), models.audiobook.topInferredGenreByMediaId[id])
        assertEquals((-300).toShort(), models.music.replayGainByMediaId.getValue(id).trackGainQ8)
        assertEquals(4L, models.music.augmentationGeneration)
        assertEquals(BrowserKind.ROOT, models.music.root.kind)
    }
}
