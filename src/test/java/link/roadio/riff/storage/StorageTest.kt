/*
 * Covers three storage layers: ApplicationDataStorage moving the data root between internal
 * storage and a portable card, AtomicArtifactPublisher writing a file beside an XXH3 checksum
 * sidecar, and the native XXH3 hash. The card is a temp directory reported through the
 * portableRoots lambda, and the mounted flag removes it partway through a test. prepareForStartup
 * returns true while the selected root is available and false once the selected card is gone.
 */
package link.roadio.riff.storage

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import link.roadio.riff.storage.hash.NativeXxh3Factory
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.storage.hash.toXxh3CanonicalBytes
import link.roadio.riff.storage.publish.ArtifactValidator
import link.roadio.riff.storage.publish.AtomicArtifactPublisher
import link.roadio.riff.storage.publish.PublicationMode
import link.roadio.riff.storage.root.ApplicationDataLocation
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.storage.root.PortableDataRoot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class StorageTest {
    private val card = Files.createTempDirectory("card").toFile()
    private var mounted = true
    /**
     * The lambda reads mounted each time it runs, so clearing the flag hides the card from later
     * calls.
     */
    private val storage = ApplicationDataStorage(RuntimeEnvironment.getApplication(), portableRoots = {
        if (mounted) listOf(PortableDataRoot("abcd-1234", card, "Card")) else emptyList()
    })
    private val internal = ApplicationDataSelection(ApplicationDataLocation.HU)
    private val portable = ApplicationDataSelection(ApplicationDataLocation.SD, "abcd-1234")

    @Test
    fun dataMovesBetweenInternalAndPortableRoots() {
        assertTrue(storage.prepareForStartup())
        val home = storage.activeRoot()
        // writeBytes creates no parent folders, so this relies on the active root already holding
        // player.
        File(home, "player/state.bin").writeBytes(byteArrayOf(1, 2, 3))
        val moved = storage.migrateTo(portable)
        // Migrating to the card puts the data in riff-data-v1 under the card's directory.
        assertEquals(File(card, "riff-data-v1"), moved)
        assertEquals(portable, storage.selection())
        assertEquals(moved, storage.activeRoot())
        assertEquals("Card", storage.displayName())
        File(moved, "player/state.bin").writeBytes(byteArrayOf(4))
        assertEquals(home, storage.migrateTo(internal))
        // Moving back returns the same home and brings the card's newer byte, 4, with it.
        assertArrayEquals(byteArrayOf(4), File(home, "player/state.bin").readBytes())
        assertTrue(File(home, "indexer").isDirectory)
    }

    @Test
    fun aMissingCardIsNeitherUsedNorMovedToUntilResetToInternal() {
        assertTrue(storage.prepareForStartup())
        // An unknown volume id is refused, and the selection stays internal.
        assertThrows(IllegalArgumentException::class.java) { storage.migrateTo(portable.copy(portableVolumeId = "ffff-0000")) }
        assertEquals(internal, storage.selection())
        storage.migrateTo(portable)
        // While the card is mounted, this reset does nothing and returns false.
        assertFalse(storage.resetToInternal(portable))
        mounted = false
        assertFalse(storage.prepareForStartup())
        assertNull(storage.activeRootOrNull())
        // With the card gone, resetToInternal(internal) throws; given portable, the current
        // selection, it resets to internal and startup succeeds again.
        assertThrows(IllegalStateException::class.java) { storage.resetToInternal(internal) }
        assertTrue(storage.resetToInternal(portable))
        assertEquals(internal, storage.selection())
        assertTrue(storage.prepareForStartup())
    }

    @Test
    fun artifactsArePublishedWithTheirChecksumAtomically() {
        val directory = Files.createTempDirectory("publish")
        val publisher = AtomicArtifactPublisher(directory)
        val bytes = ByteArray(300_000) { (it * 7).toByte() }
        // Accepts the content only when the stated length equals the channel size.
        val exact = ArtifactValidator { channel, length -> check(length == channel.size()) }
        val artifact = publisher.publish("catalog.fb", ByteBuffer.wrap(bytes), exact)
        assertArrayEquals(bytes, Files.readAllBytes(artifact.dataPath))
        assertEquals(nativeXxh3(bytes), artifact.checksum)
        // The sidecar holds the checksum's canonical bytes.
        assertArrayEquals(artifact.checksum.toXxh3CanonicalBytes(), Files.readAllBytes(artifact.sidecarPath))
        assertEquals(artifact, publisher.validatePublished("catalog.fb", exact))

        // Publishing over an existing name needs REPLACE, and a name climbing out of the directory
        // is refused.
        assertThrows(IllegalStateException::class.java) { publisher.publish("catalog.fb", ByteBuffer.wrap(bytes), exact) }
        assertThrows(IllegalArgumentException::class.java) { publisher.publish("../catalog.fb", ByteBuffer.wrap(bytes), exact) }
        val rejecting = ArtifactValidator { _, _ -> throw IllegalArgumentException("bad content") }
        assertThrows(IllegalArgumentException::class.java) {
            publisher.publish("other.fb", ByteBuffer.wrap(bytes), rejecting)
        }
        // A rejected publish leaves no checksum sidecar, so other.fb never validates even though
        // its data file remains, as the listing below shows.
        assertFalse(Files.exists(directory.resolve("other.fb.xxh3")))
        assertNull(publisher.validatePublished("other.fb", exact))
        val replaced = publisher.publish("catalog.fb", ByteBuffer.wrap(byteArrayOf(9)), exact, PublicationMode.REPLACE)
        assertEquals(1L, replaced.length)
        assertEquals(listOf("catalog.fb", "catalog.fb.xxh3", "other.fb"), Files.list(directory).map { it.fileName.toString() }.sorted().toList())
    }

    @Test
    fun nativeXxh3MatchesTheReferenceAndStreams() {
        // The hash of empty input must equal this fixed value.
        assertEquals(0x2D06800538D394C2L, nativeXxh3(ByteArray(0)))
        val bytes = "riff".repeat(1000).toByteArray()
        val streamed = NativeXxh3Factory.create().use { stream ->
            stream.update(bytes, 0, 7)
            stream.update(bytes, 7)
            stream.digest()
        }
        assertEquals(nativeXxh3(bytes), streamed)
        assertEquals(streamed, nativeXxh3(ByteBuffer.wrap(bytes)))
    }
}
