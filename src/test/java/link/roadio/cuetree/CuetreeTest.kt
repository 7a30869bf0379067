/*
 * Scans folders of generated FLAC files and cue sheets through Indexer, then checks the resulting
 * Snapshot: album grouping, track order, artists, genres, lifetimes across generations, the flat
 * catalog files, stored publications, validation and id ordering. Each test writes its files under
 * a fresh temporary library folder with put, then calls scan, which starts from an empty snapshot
 * at generation 1 unless given an earlier snapshot and generation. Later scans pass the previous
 * snapshot in, so a removed file shows up as unavailable before the next generation drops it. The
 * shared Indexer uses ttl 0 and a vocabulary naming disc words and placeholder album titles.
 */
package link.roadio.cuetree

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import link.roadio.cuegrain.TestMedia
import link.roadio.riff.indexer.android.cuetree.CuetreePublicationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Folders of small FLAC files and cue sheets, scanned through [Indexer] as the indexer process does. */
class CuetreeTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * Lazy, so the folder is created only after the rule has set up the temporary directory.
     */
    private val root: Path by lazy { temp.newFolder("library").toPath() }
    private val identity = MockMediaID()
    /**
     * ttl 0 makes a missing file disappear from the scan after the one that first misses it.
     */
    private val indexer = Indexer(identity, ttl = 0, vocabulary = CatalogVocabulary(discWords = setOf("cd", "disc"), placeholderAlbums = setOf("unknown album")))

    /**
     * FLAC files are written without a PICTURE block.
     */
    private fun put(path: String, vararg fields: String) = put(path, TestMedia.flac(*fields, art = null))
    private fun put(path: String, bytes: ByteArray) {
        root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.write(it, bytes) }
    }

    private fun scan(previous: Snapshot = Snapshot.empty(identity.scheme), generation: Long = 1) =
        indexer.scan(listOf(RootSpec("posix", root.toString())), previous, generation)

    private fun library(): Snapshot {
        // Three numbered tracks of one album in one folder.
        for (n in 1..3) put("Ann - Blue/0$n.flac", "TITLE=${listOf("One", "Two", "Three")[n - 1]}", "ARTIST=Ann", "ALBUM=Blue", "TRACKNUMBER=$n", "GENRE=Rock")
        for (disc in 1..2) for (n in 1..2) {
            // Album titles carry "(Disc n)" and the folders are "Disc 1" and "Disc 2", so both
            // sides name the discs.
            put("Set/Disc $disc/0$n.flac", "TITLE=${"AB"[disc - 1]}$n", "ARTIST=Bob", "ALBUM=Set (Disc $disc)", "TRACKNUMBER=$n", "GENRE=Jazz")
        }
        // Two tracks with no ALBUM field in a shared folder.
        put("Loose/x.flac", "TITLE=Lonely", "ARTIST=Cat")
        put("Loose/y.flac", "TITLE=Alone", "ARTIST=Dan")
        put("Live/live.flac", "TITLE=Whole", "ARTIST=Eve")
        // One FLAC split by a sheet into three tracks starting at 0, 3 and 6 seconds (mm:ss:ff).
        put("Live/live.cue", """
            PERFORMER "Eve"
            TITLE "Live Night"
            FILE "live.flac" WAVE
              TRACK 01 AUDIO
                TITLE "Intro"
                INDEX 01 00:00:00
              TRACK 02 AUDIO
                TITLE "Song"
                INDEX 01 00:03:00
              TRACK 03 AUDIO
                TITLE "Outro"
                INDEX 01 00:06:00
        """.trimIndent().toByteArray())
        return scan()
    }

    /**
     * Reads the first title attribute of each source node, in album order.
     */
    private fun CatalogView.titles(album: Album) = album.sources.map { nodes[it].attributes.first("title") }
    private fun CatalogView.album(title: String) = albums.single { it.title == title }
    /**
     * duplicate() reads each buffer without moving the position of the one in the map.
     */
    private fun bytes(files: Map<String, ByteBuffer>) = files.mapValues { (_, b) -> ByteArray(b.remaining()).also { b.duplicate().get(it) } }

    @Test
    fun scansFolderTreeIntoSnapshot() {
        val snapshot = library()
        assertEquals(listOf("One", "Two", "Three"), snapshot.titles(snapshot.album("Blue")))
        // The two disc folders form one album, disc by disc.
        assertEquals(listOf("A1", "A2", "B1", "B2"), snapshot.titles(snapshot.album("Set")))
        val singles = snapshot.albums.single { it.kind == AlbumKind.SINGLES }
        assertEquals(setOf("Lonely", "Alone"), snapshot.titles(singles).toSet())
        val live = snapshot.album("Live Night")
        assertEquals(AlbumKind.EXPLICIT, live.kind)
        val fragments = live.sources.map { snapshot.nodes[it] }
        assertEquals(listOf("Intro", "Song", "Outro"), snapshot.titles(live))
        // Spans are in microseconds; the last fragment runs to the end of the file.
        assertEquals(listOf(Span(0, 3_000_000), Span(3_000_000, 6_000_000), Span(6_000_000)), fragments.map { it.span })
        val base = snapshot.nodes.indexOfFirst { it.name == "live.flac" }
        // The cue tracks become FRAGMENT nodes under the live.flac node.
        assertTrue(live.sources.all { snapshot.parentOf(it) == base && snapshot.nodes[it].kind == NodeKind.FRAGMENT })
        assertEquals(listOf("Jazz", "Rock"), snapshot.genres.map { it.name }.sorted())
        assertEquals(listOf("Ann", "Bob", "Cat", "Dan", "Eve"), snapshot.artists.map { it.name }.sorted())
        // Ann is linked only to Blue.
        assertEquals(listOf(snapshot.album("Blue").id), snapshot.artists.single { it.name == "Ann" }.albums)

        Files.delete(root.resolve("Loose/y.flac"))
        val next = scan(snapshot, 2)
        assertEquals(2, next.generation)
        val gone = next.nodes.single { it.name == "y.flac" }
        // The deleted file is still present at generation 2, with the life the snapshot assigns to
        // a node it no longer finds.
        assertEquals(Life(2, 1), gone.life)
        assertTrue(next.nodes.filter { it !== gone }.all { it.life.available })
        assertFalse(next.available(gone.id))
        // With ttl 0 the missing file is dropped at the next generation.
        assertTrue(scan(next, 3).nodes.none { it.name == "y.flac" })
    }

    @Test
    fun writesAndReadsFlatCatalog() {
        // Ordering comes first so the snapshot matches what the decoded catalogs return.
        val snapshot = library().ordered()
        val files = encodeCatalogFiles(snapshot)
        assertEquals(FlatCatalogs.names, files.keys.toList())
        val flat = FlatCatalogs.read(bytes(files))
        val back = flat.snapshot()
        assertEquals(snapshot.nodes, back.nodes)
        assertEquals(snapshot.albums, back.albums)
        assertEquals(snapshot.artists, back.artists)
        assertEquals(snapshot.genres, back.genres)
        val view = flat.view()
        val live = view.albumIndex(snapshot.album("Live Night").id)
        assertEquals("Live Night", view.albumTitle(live))
        val base = snapshot.nodes.indexOfFirst { it.name == "live.flac" }
        // The live album's sources are exactly the children of live.flac, in the same order.
        assertEquals(view.albumSources(live), view.childrenOf(base))
        assertTrue(view.albumSources(live).all { view.parentOf(it) == base })
    }

    @Test
    fun publishesAndReopensSnapshots() {
        val directory = temp.newFolder("store").toPath()
        val first = library()
        SnapshotStore(directory).write(first)
        Files.delete(root.resolve("Loose/y.flac"))
        val second = scan(first, 2)
        SnapshotStore(directory).write(second)
        // Writing generation 1 after generation 2 has been published is rejected.
        assertThrows(IllegalArgumentException::class.java) { SnapshotStore(directory).write(first) }
        val reopened = SnapshotStore(directory).read()!!
        assertEquals(2, reopened.generation)
        assertEquals(second.ordered().albums, reopened.albums)
        assertFalse(reopened.nodes.single { it.name == "y.flac" }.life.available)

        // A damaged CURRENT falls back to PREVIOUS; with both damaged the publication is refused.
        fun damage(pointer: String) = directory.resolve(Files.readString(directory.resolve(pointer)).trim()).resolve("ALBM").let {
            val bytes = Files.readAllBytes(it)
            bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
            Files.write(it, bytes)
        }
        damage("CURRENT")
        // With CURRENT damaged, the store falls back to generation 1 through PREVIOUS.
        assertEquals(1, SnapshotStore(directory).read()!!.generation)
        damage("PREVIOUS")
        assertThrows(InvalidPublicationException::class.java) { SnapshotStore(directory).read() }
    }

    /** A refresh whose projection differs only in generations, the attribute records' too, writes nothing. */
    @Test
    fun publicationRefreshSkipsUnchangedProjection() {
        val store = CuetreePublicationStore(temp.newFolder("published").toPath(), ttl = 3)
        // The rescan inside refresh finds the same files, so only the generations could differ and
        // refresh returns false.
        store.publish(library(), Cancellation()) { it }
        assertFalse(store.refresh { it })
        assertEquals(1, store.readPlayerSnapshot()!!.generation)
    }

    @Test
    fun albumGroupingPolicy() {
        // The same title by two artists stays two albums.
        for (artist in listOf("Ann", "Bob")) for (n in 1..2) put("$artist/$n.flac", "TITLE=$artist$n", "ARTIST=$artist", "ALBUM=Greatest Hits")
        // A loose track joins its artist's singles once the artist has a substantial album; others join the global singles.
        for (n in 1..7) put("Eve/$n.flac", "TITLE=e$n", "ARTIST=Eve", "ALBUM=Full", "TRACKNUMBER=$n")
        put("Loose/e.flac", "TITLE=loner", "ARTIST=Eve")
        put("Loose/g.flac", "TITLE=other", "ARTIST=Gil")
        // Placeholder-album tracks of two artists in two folders form no album, though numbered 1 and 2 of 2.
        for (n in 1..2) put("U$n/$n.flac", "TITLE=u$n", "ARTIST=${"UV"[n - 1]}", "ALBUM=Unknown Album", "TRACKNUMBER=$n", "TRACKTOTAL=2")
        val snapshot = scan()
        assertEquals(listOf(listOf("Ann1", "Ann2"), listOf("Bob1", "Bob2")),
            snapshot.albums.filter { it.title == "Greatest Hits" }.map { snapshot.titles(it) }.sortedBy { it.first() })
        assertEquals(AlbumKind.ARTIST_SINGLES, snapshot.album("Eve: singles").kind)
        assertEquals(listOf("loner"), snapshot.titles(snapshot.album("Eve: singles")))
        // The global singles list has other, u1 and u2 in that order.
        assertEquals(listOf("other", "u1", "u2"), snapshot.titles(snapshot.albums.single { it.kind == AlbumKind.SINGLES }))
    }

    @Test
    fun trackOrder() {
        // Disc, then track number; without numbers, the file name's leading ordinal (2 before 10).
        put("O/z.flac", "TITLE=z", "ARTIST=Dan", "ALBUM=Ord", "TRACKNUMBER=1", "DISCNUMBER=2")
        put("O/y.flac", "TITLE=y", "ARTIST=Dan", "ALBUM=Ord", "TRACKNUMBER=2", "DISCNUMBER=1")
        put("O/x.flac", "TITLE=x", "ARTIST=Dan", "ALBUM=Ord", "TRACKNUMBER=1", "DISCNUMBER=1")
        // A plain name sort would put "10 - t" before "2 - t"; the leading ordinal keeps them 1 to
        // 10.
        for (n in 1..10) put("N/$n - t.flac", "TITLE=n$n", "ARTIST=Eve", "ALBUM=Numbers")
        val snapshot = scan()
        assertEquals(listOf("x", "y", "z"), snapshot.titles(snapshot.album("Ord")))
        assertEquals((1..10).map { "n$it" }, snapshot.titles(snapshot.album("Numbers")))
    }

    @Test
    fun validation() {
        // The unchanged library snapshot passes; each case below then breaks one rule.
        val snapshot = library().copy(attributeCatalog = emptyList())
        validate(snapshot)
        // Replaces every node with the given name, leaving the others as they are.
        fun Snapshot.node(name: String, change: (Node) -> Node) =
            copy(nodes = nodes.map { if (it.name == name) change(it) else it })
        listOf(
            // An available track under a missing folder.
            snapshot.node("Ann - Blue") { it.copy(life = Life(1, 1)) },
            // A life newer than its snapshot.
            snapshot.node("Ann - Blue") { it.copy(life = Life(2)) },
            // Fragment 4 of 3.
            snapshot.node("Outro") { it.copy(attributes = it.attributes + ("fragment" to listOf("4"))) },
            // Album tracks out of source order.
            snapshot.copy(albums = snapshot.albums.map { if (it.title == "Blue") it.copy(tracks = it.tracks.reversed()) else it }),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { validate(it) } }
        // The four flat files must come from one generation.
        val files = bytes(encodeCatalogFiles(snapshot))
        val later = bytes(encodeCatalogFiles(snapshot.copy(generation = 2)))
        assertThrows(IOException::class.java) { FlatCatalogs.read(files + ("ALBM" to later.getValue("ALBM"))) }
    }

    @Test
    fun identities() {
        // XXH3-64 values of the native library, since ids and checksums are persisted.
        val backend = JvmXxh3Backend()
        val bytes = ByteArray(300) { it.toByte() }
        assertEquals(0x2d06800538d394c2, backend.hash(ByteArray(0)))
        assertEquals(0x2d7956778abeb52e, backend.hash("cuetree".toByteArray()))
        // The same 300 bytes are streamed in two update calls, split at offset 100.
        assertEquals(0xd44052f5a3485425uL.toLong(), backend.stream().use { it.update(bytes, 0, 100); it.update(bytes, 100); it.digest() })
        // Ids sort by signed hi, then lo with a missing lo first; a lookup takes the run of one hi.
        val sorted = listOf(MediaId(5, 1), MediaId(7), MediaId(-3), MediaId(5), MediaId(5, -2)).sortedWith(IdOrder::compare)
        // Hi -3 sorts first; among hi 5, the one with no lo comes before lo -2 and lo 1.
        assertEquals(listOf(MediaId(-3), MediaId(5), MediaId(5, -2), MediaId(5, 1), MediaId(7)), sorted)
        // Hi 5 covers indices 1 to 3 of the sorted list.
        assertEquals(listOf(1, 2, 3), IdOrder.range(sorted.size, sorted::get, 5).toList())
        // A short id answers for a full one only through the alias flag.
        assertTrue(IdOrder.matches(MediaId(5, 1), Flags.SHRT, MediaId(5)))
        assertFalse(IdOrder.matches(MediaId(5, 1), 0, MediaId(5)))
    }
}
