/*
 * Keeps a publication generation number that never decreases, stored as decimal text in one file
 * under root. last returns 0 when the file does not exist. remember writes to a temporary file,
 * forces it to disk, atomically renames it over the old file and syncs the directory, so a reader
 * sees either the old number or the new one.
 */
package link.roadio.riff.indexer.android.cuetree

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import kotlin.io.use

internal class PublicationGeneration(private val root: Path) {
    fun last(): Long {
        val file = root.resolve(FILE_NAME)
        if (!Files.exists(file)) return 0
        // An empty file or one over 32 bytes is rejected before parsing, and text that is not a
        // number fails in toLong.
        if (Files.size(file) !in 1L..32L) throw IllegalArgumentException("Invalid generation watermark")
        val value = Files.readAllBytes(file).toString(Charsets.UTF_8).trim().toLong()
        require(value >= 0)
        return value
    }

    fun remember(generation: Long) {
        // An equal generation is accepted, but a lower one throws.
        require(generation >= last())
        Files.createDirectories(root)
        val temporary = Files.createTempFile(root, ".generation-", ".tmp")
        try {
            FileChannel.open(temporary, StandardOpenOption.WRITE).use { channel ->
                val bytes = (generation.toString() + "\n").toByteArray(Charsets.UTF_8)
                val buffer = ByteBuffer.wrap(bytes)
                // A channel write may take only part of the buffer, so the loop repeats until
                // every byte is written.
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
            Files.move(
                temporary,
                root.resolve(FILE_NAME),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // Sync the directory so the rename itself is durable.
            FileChannel.open(root, StandardOpenOption.READ).use { it.force(true) }
        } finally {
            // After a successful move the temporary path is gone, so this only deletes leftovers
            // when a step fails.
            Files.deleteIfExists(temporary)
        }
    }

    companion object {
        const val FILE_NAME = "LAST_GENERATION"
    }
}
