/*
 * Writes caller-supplied content into a hidden temporary file inside the publication directory,
 * forces it to storage, atomically renames it to its final name and syncs the directory. The data
 * is then hashed with XXH3 from its final path while the caller's validator runs on the same
 * channel. The checksum is written as a sidecar through the same temp-write, force, rename and
 * sync sequence. Both files are then read back and compared before a result is returned. All work
 * runs inside synchronized methods, so one publisher never interleaves two generations, and
 * temporary files are deleted in finally blocks whether a step succeeds or throws.
 */
package link.roadio.riff.storage.publish

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import link.roadio.riff.storage.hash.NativeXxh3Factory
import link.roadio.riff.storage.hash.Xxh3Factory
import link.roadio.riff.storage.hash.readXxh3CanonicalLong
import link.roadio.riff.storage.hash.toXxh3CanonicalBytes

/**
 * Publishes one [data, XXH3 sidecar] generation under a stable final filename.
 *
 * The sidecar is published only after the data rename and its parent-directory fsync succeed.
 */
class AtomicArtifactPublisher(
    private val directory: Path,
    private val xxh3Factory: Xxh3Factory = NativeXxh3Factory,
    private val directorySync: DirectorySync = AndroidDirectorySync,
    private val ioBufferSize: Int = DEFAULT_IO_BUFFER_SIZE,
) {
    /**
     * A zero-size buffer would make every hashing read return 0 and fail the zero-byte check, and
     * a negative size cannot be allocated.
     */
    init {
        require(ioBufferSize > 0) { "ioBufferSize must be positive" }
    }

    @Synchronized
    @Throws(IOException::class)
    fun publish(
        finalName: String,
        writer: ContentWriter,
        validator: ArtifactValidator,
        mode: PublicationMode = PublicationMode.CREATE,
    ): PublishedArtifact {
        // Checking the name before resolving keeps both targets directly inside the publication
        // directory.
        validateFinalName(finalName)
        Files.createDirectories(directory)
        // Because links are not followed, a symbolic link at the directory path fails this check
        // even if it points to a directory.
        require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            "Publication directory is not a directory: $directory"
        }
        val dataPath = directory.resolve(finalName)
        // For example, report.bin gets the sidecar report.bin.xxh3.
        val sidecarPath = directory.resolve("$finalName.xxh3")
        // This fails early in CREATE mode; atomicMove checks each target again just before its
        // rename.
        checkTargets(dataPath, sidecarPath, mode)

        // The temporary file lives in the same directory as the target, so the later rename stays
        // on one filesystem.
        val temporaryData = createTemporary(finalName, "data")
        try {
            FileChannel.open(
                temporaryData,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
            ).use { channel ->
                writer.writeTo(object : ContentSink {
                    // Each chunk is written until the buffer is drained, which meets ContentSink's
                    // rule that the source is consumed fully.
                    override fun write(source: ByteBuffer) {
                        channel.writeFully(source)
                    }
                })
                // This forces content and metadata to storage before the rename, so the final name
                // is attached only to bytes that have been forced.
                channel.force(true)
            }
            // From here the data is visible under its final name. If a later step throws, the data
            // stays published without a matching sidecar, and validatePublished returns null for
            // it.
            atomicMove(temporaryData, dataPath, mode)
            directorySync.sync(directory)

            // The data is hashed back from the final path, not from the writer's buffers, so the
            // checksum covers what reached the file.
            val digest = hashAndValidate(dataPath, validator)
            val sidecarBytes = digest.checksum.toXxh3CanonicalBytes()
            publishSmallFile(sidecarPath, ByteBuffer.wrap(sidecarBytes), mode)

            // In the second pass the three checks catch data that changed between passes or a
            // sidecar that does not hold the value just written.
            val rehash = hashAndValidate(dataPath, validator)
            val readChecksum = readSidecar(sidecarPath)
            check(rehash.length == digest.length) { "Published data length changed" }
            check(rehash.checksum == digest.checksum) { "Published data checksum changed" }
            check(readChecksum == rehash.checksum) { "Published sidecar does not match data" }
            return PublishedArtifact(dataPath, sidecarPath, rehash.length, rehash.checksum)
        } finally {
            // After a successful move the temporary path no longer exists, so this removes a file
            // only when a step before the move threw.
            Files.deleteIfExists(temporaryData)
        }
    }

    @Throws(IOException::class)
    fun publish(
        finalName: String,
        content: ByteBuffer,
        validator: ArtifactValidator,
        mode: PublicationMode = PublicationMode.CREATE,
    ): PublishedArtifact {
        // The duplicate has its own position and limit, so the caller's buffer position is left as
        // it was while the bytes themselves are shared.
        val source = content.duplicate()
        return publish(
            finalName = finalName,
            writer = object : ContentWriter {
                override fun writeTo(sink: ContentSink) {
                    sink.write(source)
                }
            },
            validator = validator,
            mode = mode,
        )
    }

    /** Re-hashes and validates the current generation; returns null if it is missing or invalid. */
    @Synchronized
    fun validatePublished(finalName: String, validator: ArtifactValidator): PublishedArtifact? {
        // An invalid name throws IllegalArgumentException here, outside the try, instead of
        // producing null.
        validateFinalName(finalName)
        val dataPath = directory.resolve(finalName)
        val sidecarPath = directory.resolve("$finalName.xxh3")
        // A symbolic link at either path counts as missing.
        if (!Files.isRegularFile(dataPath, LinkOption.NOFOLLOW_LINKS) ||
            !Files.isRegularFile(sidecarPath, LinkOption.NOFOLLOW_LINKS)
        ) {
            return null
        }
        // Any exception, whether I/O, validator rejection or checksum mismatch, becomes null.
        return try {
            val digest = hashAndValidate(dataPath, validator)
            check(readSidecar(sidecarPath) == digest.checksum) { "Sidecar checksum mismatch" }
            PublishedArtifact(dataPath, sidecarPath, digest.length, digest.checksum)
        } catch (_: Exception) {
            null
        }
    }

    private fun hashAndValidate(path: Path, validator: ArtifactValidator): Digest {
        check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Not a regular data file: $path" }
        FileChannel.open(path, StandardOpenOption.READ).use { channel ->
            val expectedLength = channel.size()
            val bytes = ByteArray(ioBufferSize)
            val buffer = ByteBuffer.wrap(bytes)
            xxh3Factory.create().use { stream ->
                while (true) {
                    buffer.clear()
                    val read = channel.read(buffer)
                    // A return of -1 marks the end of the file. With a 10-byte file and a 4-byte
                    // buffer, the reads return 4, 4, 2, then -1.
                    if (read < 0) break
                    // With a non-empty buffer a zero result makes no progress, so it is treated as
                    // an error instead of being retried forever.
                    check(read > 0) { "Zero-byte read while hashing $path" }
                    stream.update(bytes, 0, read)
                }
                val checksum = stream.digest()
                // Rewinding lets the validator read from the start of the same channel that was
                // just hashed.
                channel.position(0)
                validator.validate(channel, expectedLength)
                // This catches growth or truncation of the file while validation ran.
                check(channel.size() == expectedLength) { "Data length changed during validation" }
                return Digest(expectedLength, checksum)
            }
        }
    }

    private fun publishSmallFile(path: Path, content: ByteBuffer, mode: PublicationMode) {
        // The temporary name starts from the sidecar name, for example
        // .report.bin.xxh3.metadata.<random>.tmp.
        val temporary = createTemporary(path.fileName.toString(), "metadata")
        try {
            FileChannel.open(
                temporary,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
            ).use { channel ->
                val source = content.duplicate()
                channel.writeFully(source)
                channel.force(true)
            }
            atomicMove(temporary, path, mode)
            directorySync.sync(directory)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    private fun readSidecar(path: Path): Long {
        check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Not a regular sidecar: $path" }
        // The whole sidecar is read into memory before it is decoded.
        return Files.readAllBytes(path).readXxh3CanonicalLong()
    }

    /**
     * Files.createTempFile inserts a unique random part and creates the file empty, which is why
     * callers open it with WRITE only.
     */
    private fun createTemporary(finalName: String, kind: String): Path =
        Files.createTempFile(directory, ".$finalName.$kind.", ".tmp")

    private fun checkTargets(dataPath: Path, sidecarPath: Path, mode: PublicationMode) {
        // REPLACE mode skips these checks, so an existing generation is overwritten by the
        // renames.
        if (mode == PublicationMode.CREATE) {
            check(!Files.exists(dataPath, LinkOption.NOFOLLOW_LINKS)) {
                "Data generation already exists: $dataPath"
            }
            check(!Files.exists(sidecarPath, LinkOption.NOFOLLOW_LINKS)) {
                "Sidecar generation already exists: $sidecarPath"
            }
        }
    }

    /**
     * A filesystem without atomic rename is rejected instead of silently weakening the publication
     * guarantee.
     */
    private fun atomicMove(source: Path, target: Path, mode: PublicationMode) {
        try {
            if (mode == PublicationMode.REPLACE) {
                Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } else {
                // If the target appears after this check, a move without REPLACE_EXISTING throws
                // FileAlreadyExistsException instead of overwriting it.
                check(!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) { "Target already exists: $target" }
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
            }
        } catch (error: AtomicMoveNotSupportedException) {
            // This surfaces as IllegalStateException rather than IOException.
            throw IllegalStateException("Atomic rename is unavailable for $target", error)
        }
    }

    private fun validateFinalName(finalName: String) {
        require(finalName.isNotBlank()) { "finalName must not be blank" }
        require(finalName != "." && finalName != "..") { "Invalid finalName: $finalName" }
        // Both separators are rejected, so the name cannot reach another directory under either
        // convention.
        require('/' !in finalName && '\\' !in finalName) { "finalName must be a single path segment" }
    }

    /**
     * This pairs the length taken before hashing with the XXH3 value of those bytes.
     */
    private data class Digest(val length: Long, val checksum: Long)

    private fun FileChannel.writeFully(source: ByteBuffer) {
        while (source.hasRemaining()) {
            // A write that makes no progress fails instead of looping forever.
            check(write(source) > 0) { "Zero-byte write" }
        }
    }

    companion object {
        /**
         * This is 262,144 bytes and sizes only the buffer used for hashing reads.
         */
        const val DEFAULT_IO_BUFFER_SIZE: Int = 256 * 1024
    }
}
