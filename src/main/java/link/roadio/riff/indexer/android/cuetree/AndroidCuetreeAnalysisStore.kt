/*
 * Keeps Cuetree analysis snapshots as content-named payload files under root, each with an 8-byte
 * little-endian hash sidecar, and tracks the live one through a CURRENT pointer file with PREVIOUS
 * as fallback. publish writes the payload, sidecar and a staged pointer and forces them to disk,
 * then records the old target in PREVIOUS and atomically renames the staged pointer to CURRENT.
 * Readers try CURRENT, then PREVIOUS, and check size and checksum before decoding. Public
 * operations lock the instance, and cleanup deletes payloads, sidecars and staged pointers that
 * neither pointer names.
 */
package link.roadio.riff.indexer.android.cuetree

import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import link.roadio.cuetree.Cancellation
import link.roadio.riff.indexer.android.ipc.ValidatedAndroidArtifact
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.analysis.CuetreeAnalysisCodec
import link.roadio.riff.indexer.core.ipc.IndexerArtifactKind
import link.roadio.riff.indexer.core.ipc.IndexerArtifactMetadata
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.userstate.contentHex

public class AndroidCuetreeAnalysisStore(
    private val root: Path,
    private val beforeCurrentSwitch: () -> Unit = {},
    private val hash: (ByteArray) -> Long = ::nativeXxh3,
) {
    // Consulted through last() and remember(); nextGeneration combines it with the readable
    // snapshot's generation.
    private val generation = PublicationGeneration(root)

    init {
        // Cleanup failures are ignored here, so an unreadable pointer does not stop the store from
        // being built.
        runCatching { retainTwoValidSnapshots() }
    }

    @Synchronized
    public fun read(): AnalysisSnapshot? {
        val path = selectedPath() ?: return null
        return CuetreeAnalysisCodec.decode(verifiedBytes(path))
    }

    @Synchronized
    public fun nextGeneration(): Long = Math.addExact(maxOf(generation.last(), read()?.generation ?: 0L), 1L)

    @Synchronized
    public fun publish(snapshot: AnalysisSnapshot, cancellation: Cancellation = Cancellation()): IndexerArtifactMetadata {
        cancellation.check()
        snapshot.validate()
        val path = selectedPath()
        // Republishing an already accepted generation fails here, before anything is written.
        require(snapshot.generation >= nextGeneration())
        val bytes = CuetreeAnalysisCodec.encode(snapshot)
        Files.createDirectories(root)
        val name = "${contentHex(hash(bytes))}.mdrg"
        // An existing file that neither pointer names is deleted with its sidecar and staged
        // pointer so that CREATE_NEW below succeeds.
        if (Files.exists(root.resolve(name))) {
            require(root.resolve(name) != path && root.resolve(name) != currentPath("PREVIOUS")) {
                "MDRG publication is already accepted"
            }
            Files.deleteIfExists(root.resolve(name))
            Files.deleteIfExists(root.resolve("$name.xxh3"))
            Files.deleteIfExists(root.resolve("CURRENT.$name"))
        }
        // write may store only part of the buffer, hence the loop; force(true) makes the payload
        // durable before any pointer can name it.
        FileChannel.open(root.resolve(name), CREATE_NEW, WRITE).use { channel -> val buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true) }
        // flip rewinds the buffer so exactly the 8 hash bytes are written.
        FileChannel.open(root.resolve("$name.xxh3"), CREATE_NEW, WRITE).use { channel -> val buffer = ByteBuffer.allocate(8).order(LITTLE_ENDIAN); buffer.putLong(hash(bytes)); (buffer as Buffer).flip(); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true) }
        val tmp = root.resolve("CURRENT.$name").also { FileChannel.open(it, CREATE_NEW, WRITE).use { c -> val b = ByteBuffer.wrap("$name\n".toByteArray()); while (b.hasRemaining()) c.write(b); c.force(true) } }
        // Recorded before the switch, so a later cancellation or failure still keeps this
        // generation number from being handed out again.
        generation.remember(snapshot.generation)
        cancellation.check()
        // PREVIOUS is staged, forced, atomically renamed and the directory synced before CURRENT
        // moves, so the old snapshot stays reachable as a fallback.
        if (path != null) {
            val previous = root.resolve("PREVIOUS.$name")
            Files.write(previous, "${path.fileName}\n".toByteArray(), CREATE_NEW, WRITE)
            FileChannel.open(previous, WRITE).use { it.force(true) }
            Files.move(previous, root.resolve("PREVIOUS"), ATOMIC_MOVE, REPLACE_EXISTING)
            FileChannel.open(root, READ).use { it.force(true) }
        }
        beforeCurrentSwitch()
        cancellation.check()
        // The atomic rename means readers see either the old or the new CURRENT, never a partial
        // pointer.
        Files.move(tmp, root.resolve("CURRENT"), ATOMIC_MOVE, REPLACE_EXISTING)
        FileChannel.open(root, READ).use { it.force(true) }
        // The publication is already complete, so cleanup errors do not fail it.
        runCatching { retainTwoValidSnapshots() }
        return metadata(snapshot.generation, bytes)
    }

    @Throws(FileNotFoundException::class)
    public fun currentArtifact(): ValidatedAndroidArtifact? = synchronized(this) {
        // With reportUnavailable, unreadable pointers raise IOException; null is returned only
        // when neither pointer file exists.
        val path = selectedPath(reportUnavailable = true) ?: return null
        val bytes = verifiedBytes(path)
        val snapshot = CuetreeAnalysisCodec.decode(bytes)
        ValidatedAndroidArtifact(
            descriptor = ParcelFileDescriptor.open(path.toFile(), ParcelFileDescriptor.MODE_READ_ONLY),
            metadata = metadata(snapshot.generation, bytes),
        )
    }

    @Synchronized
    public fun rememberGeneration() {
        // Stores the larger of the remembered and published generations.
        generation.remember(nextGeneration() - 1)
    }

    private fun selectedPath(reportUnavailable: Boolean = false): Path? {
        var lastError: Exception? = null
        // A missing pointer is skipped; a corrupt pointer or payload is recorded and the next one
        // is tried, so a bad CURRENT falls back to PREVIOUS.
        for (pointer in listOf("CURRENT", "PREVIOUS")) try {
            val path = currentPath(pointer) ?: continue
            CuetreeAnalysisCodec.decode(verifiedBytes(path))
            return path
        } catch (error: Exception) {
            lastError = error
        }
        if (reportUnavailable && lastError != null) throw IOException("No readable MDRG publication", lastError)
        return null
    }

    private fun verifiedBytes(path: Path): ByteArray {
        val size = Files.size(path)
        // Bounds are 12 bytes to 256 MiB, checked before the whole file is read.
        if (size !in 12L..268_435_456L) throw IOException("Invalid MDRG size")
        val bytes = Files.readAllBytes(path)
        val checksum = Files.readAllBytes(root.resolve("${path.fileName}.xxh3"))
        // The sidecar must be exactly 8 bytes and equal the hash of the payload.
        if (checksum.size != Long.SIZE_BYTES || ByteBuffer.wrap(checksum).order(LITTLE_ENDIAN).long != hash(bytes)) throw IOException("Invalid MDRG checksum")
        return bytes
    }

    @Throws(IOException::class)
    private fun retainTwoValidSnapshots() {
        if (!Files.isDirectory(root)) return
        // currentPath throws on a malformed pointer, which aborts cleanup before anything is
        // deleted.
        val retained = listOf("CURRENT", "PREVIOUS").mapNotNull(::currentPath)
        val names = retained.flatMap { listOf(it.fileName.toString(), "${it.fileName}.xxh3") }.toSet()
        // Only content-named files and staged pointers are removed; CURRENT, PREVIOUS and
        // unrelated files are left alone.
        Files.newDirectoryStream(root).use { stream -> for (path in stream) { val name = path.fileName.toString(); if (name !in names && (PAYLOAD_OR_SIDECAR.matches(name) || STAGING_POINTER.matches(name))) Files.deleteIfExists(path) } }
        FileChannel.open(root, READ).use { it.force(true) }
    }

    @Throws(IOException::class)
    private fun currentPath(pointerName: String = "CURRENT"): Path? {
        val pointer = root.resolve(pointerName)
        val size = try { Files.size(pointer) } catch (e: NoSuchFileException) { return null }
        // Oversized pointers are rejected before reading; trim drops the trailing newline, and the
        // name must be 16 lowercase hex digits plus .mdrg.
        if (size > 80) throw IOException("Invalid MDRG pointer")
        val name = String(Files.readAllBytes(pointer)).trim()
        if (!name.matches(Regex("$CONTENT_ID_PATTERN\\.mdrg"))) throw IOException("Invalid MDRG pointer")
        return root.resolve(name)
    }

    // The hash is computed again over the same bytes.
    private fun metadata(generation: Long, bytes: ByteArray) = IndexerArtifactMetadata(IndexerArtifactKind.MDRG, "cuetree", generation, bytes.size.toLong(), CuetreeAnalysisCodec.SCHEMA_VERSION, CuetreeAnalysisCodec.SEMANTIC_VERSION, hash(bytes))
    private companion object { const val CONTENT_ID_PATTERN = "[0-9a-f]{16}"; val PAYLOAD_OR_SIDECAR = Regex("$CONTENT_ID_PATTERN\\.mdrg(?:\\.xxh3)?"); val STAGING_POINTER = Regex("(?:CURRENT|PREVIOUS)\\.$CONTENT_ID_PATTERN\\.mdrg") }
}
