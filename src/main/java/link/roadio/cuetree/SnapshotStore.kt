/*
 * Publishes catalog cohorts into one directory and reads back the last committed cohort, checking
 * every byte before it hands out read-only memory maps. A write validates the catalogs and takes
 * an exclusive lock on .writer.lock. It checks the new generation against the committed header,
 * writes each file with CREATE_NEW and a forced flush, and writes MANIFEST last. It then moves
 * PREVIOUS and then CURRENT into place by atomic renames of staging files named after the new
 * cohort. Reads try CURRENT first and fall back to PREVIOUS. Construction and each successful
 * write prune the cohort directories and staging pointers that neither pointer names.
 */
package link.roadio.cuetree

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Comparator
import java.util.UUID

/**
 * Atomic publisher for cohorts of memory-mappable Cuetree catalogs plus
 * an optional JSON export of the same state.
 *
 * A cohort holds the four catalog files and a `MANIFEST` recording their sizes
 * and checksums. `CURRENT` atomically selects the committed cohort and
 * `PREVIOUS` the one committed before it.
 */
public class SnapshotStore(
    private val directory: Path,
    private val maxFileBytes: Long = 256L * 1024 * 1024,
    /**
     * When true, cohort directories are named by the checksum of their manifest
     * instead of a random UUID.
     */
    private val contentNamed: Boolean = false,
    /**
     * Optional checksum used for manifest verification and content names.
     * XXH3 is used when none is supplied.
     */
    private val checksum: ((ByteBuffer) -> Long)? = null,
) {
    /**
     * Content names are 16 lowercase hex digits, the same form xxh3 returns; otherwise only
     * UUID-shaped names count as cohorts, so other entries in the directory are never pruned.
     */
    private val cohortName = if (contentNamed) Regex("[0-9a-f]{16}") else COHORT_NAME
    /**
     * Matches the staging files that replacePointer writes, such as CURRENT.<cohort>, which a
     * crash may leave behind.
     */
    private val stagingPointer = Regex("(CURRENT|PREVIOUS)\\.$cohortName")

    init {
        // The upper bound keeps every size below 2^31 = 2147483648, so it fits the Int sizes of
        // byte arrays and FileChannel.map; the default of 256 MiB passes.
        require(MIN_FILE_BYTES <= maxFileBytes && maxFileBytes < (1L shl 31))
        // Runs at construction so that leftovers from a crashed writer are removed before the
        // first write needs their names.
        cleanupAbandoned()
    }

    /**
     * Decodes a Snapshot from the same verified cohort that readFlat maps.
     */
    public fun read(): Snapshot? = readFlat()?.snapshot()

    /** Returns a read-only view over the committed cohort, falling back to `PREVIOUS`. */
    public fun readFlat(): FlatCatalogs? = readFlatWithCohort()?.second

    /**
     * Returns the cohort name as well, which writePrepared needs to record in PREVIOUS and keep
     * during pruning.
     */
    public fun readFlatWithCohort(): Pair<String, FlatCatalogs>? = readCommitted()

    private fun readCommitted(): Pair<String, FlatCatalogs>? {
        // A later pointer that reads successfully wins over an error from an earlier one, so a
        // damaged CURRENT falls back to a valid PREVIOUS.
        var invalid: InvalidPublicationException? = null
        var unavailable: Exception? = null
        for (pointer in listOf("CURRENT", "PREVIOUS")) {
            try {
                // A missing pointer file is skipped instead of being treated as an error; if both
                // are missing the store reads as empty and null is returned.
                val name = readOptionalPointer(pointer) ?: continue
                return name to readCohort(name)
            } catch (exc: InvalidPublicationException) {
                invalid = exc
            } catch (exc: NoSuchFileException) {
                // A pointer that names a cohort whose MANIFEST or catalog file is gone counts as
                // an invalid publication, not an I/O outage.
                invalid = InvalidPublicationException("Missing named Cuetree publication member", exc)
            } catch (exc: Exception) {
                unavailable = exc
            }
        }
        // Other I/O failures take precedence over invalid content, so a transient read error is
        // not reported as corruption.
        unavailable?.let { throw IOException("Cuetree publication is unavailable", it) }
        invalid?.let { throw InvalidPublicationException("No valid Cuetree publication", it) }
        return null
    }

    private fun readOptionalPointer(pointer: String): String? =
        try { readPointer(pointer) } catch (_: NoSuchFileException) { null }

    private fun readPointer(pointer: String): String {
        val path = directory.resolve(pointer)
        // The size is checked before the read, so an oversized pointer file is never loaded into
        // memory.
        if (Files.size(path) > MAX_POINTER_BYTES) throw InvalidPublicationException("Invalid $pointer pointer")
        val name = String(Files.readAllBytes(path), Charsets.UTF_8).trim()
        if (!cohortName.matches(name)) throw InvalidPublicationException("Invalid $pointer pointer")
        return name
    }

    private fun readCohort(name: String): FlatCatalogs {
        val root = directory.resolve(name)
        if (Files.size(root.resolve("MANIFEST")) > MAX_MANIFEST_BYTES) {
            throw InvalidPublicationException("Invalid manifest")
        }
        // With content naming, the name must equal the hash of the MANIFEST bytes, so a renamed or
        // edited cohort is rejected.
        if (contentNamed && xxh3(Files.readAllBytes(root.resolve("MANIFEST"))) != name) {
            throw InvalidPublicationException("Manifest identity mismatch")
        }
        val entries = Files.readAllLines(root.resolve("MANIFEST")).map { it.split(' ') }
        // readAllLines drops the trailing newline that writePrepared adds, so a valid manifest
        // gives exactly four lines; a duplicated file name shrinks the set, so it cannot equal the
        // catalog names.
        if (entries.size != 4 ||
            entries.any { it.size != 3 } ||
            entries.map { it[0] }.toSet() != FlatCatalogs.names.toSet()) {
            throw InvalidPublicationException("Invalid manifest")
        }
        // Every size and digest is checked before any file is mapped, so a malformed manifest
        // never causes a mapping.
        val regions = entries.map { (file, sizeText, expected) ->
            val path = root.resolve(file)
            val size = sizeText.toLongOrNull() ?: throw InvalidPublicationException("Invalid size")
            // The declared size must lie in 12..maxFileBytes and also equal the size on disk; this
            // also bounds the later map call.
            if (size !in MIN_FILE_BYTES..maxFileBytes || Files.size(path) != size) {
                throw InvalidPublicationException("Unexpected file size: $file")
            }
            if (!DIGEST.matches(expected)) {
                throw InvalidPublicationException("Invalid checksum: $file")
            }
            Triple(file, size, expected)
        }
        val buffers = mutableMapOf<String, MappedByteBuffer>()
        for ((file, size, expected) in regions) {
            // The mapping stays valid after use closes the channel, so the returned buffers
            // outlive the file handle.
            val buffer = FileChannel.open(root.resolve(file), StandardOpenOption.READ).use {
                it.map(FileChannel.MapMode.READ_ONLY, 0, size)
            }
            if (xxh3(buffer) != expected) {
                throw InvalidPublicationException("Checksum mismatch: $file")
            }
            buffers[file] = buffer
        }
        return try {
            // A decode failure after the checksums pass is still reported as an invalid
            // publication, which lets readCommitted fall back to PREVIOUS.
            FlatCatalogs.readPublishedMapped(buffers)
        } catch (exc: Exception) {
            throw InvalidPublicationException("Invalid Cuetree encoded facts", exc)
        }
    }

    /**
     * Publishes the four encoded catalogs as a new cohort and returns its name.
     * When [json] is supplied, it must return JSON strings keyed by the four
     * catalog names; they are written beside the catalogs but not listed in the
     * manifest.
     */
    public fun write(
        snapshot: Snapshot,
        cancellation: Cancellation = Cancellation(),
        json: ((FlatCatalogs) -> Map<String, String>)? = null,
    ): String {
        cancellation.check()
        return writePrepared(snapshot, FlatCatalogs.encode(snapshot), cancellation, json)
    }

    /** Publishes already encoded catalogs whose header must match [snapshot]. */
    public fun writeFlat(
        flat: FlatCatalogs,
        snapshot: Snapshot,
        cancellation: Cancellation = Cancellation(),
        json: ((FlatCatalogs) -> Map<String, String>)? = null,
    ): String {
        cancellation.check()
        // The encoded header must be present and agree with snapshot on generation, identity
        // scheme and metadata revision before anything is written.
        val header = requireNotNull(flat.mdia().header())
        require(header.generation() == snapshot.generation &&
            header.identityScheme() == snapshot.identityScheme &&
            header.metadataRevision() == snapshot.metadataRevision)
        return writePrepared(snapshot, flat, cancellation, json)
    }

    private fun writePrepared(
        snapshot: Snapshot,
        flat: FlatCatalogs,
        cancellation: Cancellation,
        json: ((FlatCatalogs) -> Map<String, String>)?,
    ): String {
        // Validation and the JSON export both run before the lock is taken, so a rejected input
        // never blocks other writers.
        flat.validateForPublication()
        // toMap copies the callback's result, so later changes to the returned map do not affect
        // what gets written.
        val jsonText = json?.invoke(flat)?.toMap()?.also {
            require(it.keys == FlatCatalogs.names.toSet()) {
                "JSON export must contain all four catalog names"
            }
        }
        cancellation.check()
        Files.createDirectories(directory)
        FileChannel.open(
            directory.resolve(".writer.lock"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        ).use { lockFile ->
            val lock = lockFile.tryLock() ?: throw IOException("Another writer owns this store")
            lock.use {
                // Reading the committed state under the lock keeps the generation check and the
                // pointer swap consistent with each other.
                val existing = readCommitted()
                val previousHeader = existing?.second?.mdia()?.header()
                // The generation must strictly increase with an unchanged scheme and revision:
                // after generation 7, only 8 or higher is accepted.
                require(previousHeader == null ||
                    (snapshot.identityScheme == previousHeader.identityScheme() &&
                        snapshot.metadataRevision == previousHeader.metadataRevision() &&
                        snapshot.generation > previousHeader.generation())) {
                    "Non-increasing publication generation or incompatible identity/metadata revision"
                }
                val files = FlatCatalogs.names.associateWith(flat::bytes)
                val manifestBytes = buildString {
                    FlatCatalogs.names.forEach { file ->
                        val bytes = files.getValue(file)
                        append(file).append(' ').append(bytes.size).append(' ')
                            .append(xxh3(bytes)).append('\n')
                    }
                }.toByteArray(Charsets.UTF_8)
                // Identical catalogs yield an identical manifest and therefore the same content
                // name.
                val name = if (contentNamed) xxh3(manifestBytes) else UUID.randomUUID().toString()
                val cohort = directory.resolve(name)
                if (contentNamed && Files.exists(cohort, LinkOption.NOFOLLOW_LINKS)) {
                    // A leftover directory with this content name is replaced,
                    // unless CURRENT or PREVIOUS still refers to it.
                    require(name != existing?.first && name != readOptionalPointer("PREVIOUS"))
                    require(Files.isDirectory(cohort, LinkOption.NOFOLLOW_LINKS))
                    // Sorting in reverse order deletes files before the directories that contain
                    // them.
                    Files.walk(cohort).use { walk ->
                        walk.sorted(Comparator.reverseOrder()).forEach(Files::delete)
                    }
                }
                // createDirectory fails if the name already exists, so a cohort is never written
                // into an existing directory.
                Files.createDirectory(cohort)

                for (file in FlatCatalogs.names) {
                    cancellation.check()
                    val bytes = files.getValue(file)
                    require(bytes.size <= maxFileBytes)
                    durableWrite(cohort.resolve(file), bytes)
                }
                if (jsonText != null) {
                    for (file in FlatCatalogs.names) {
                        cancellation.check()
                        durableWrite(cohort.resolve("$file.json"), jsonText.getValue(file).toByteArray(Charsets.UTF_8))
                    }
                }
                // MANIFEST is written after every other file and the directory is synced after it,
                // so a cohort that has a manifest also has all its members on disk.
                durableWrite(cohort.resolve("MANIFEST"), manifestBytes)
                syncDirectory(cohort)

                // PREVIOUS moves to the old cohort before CURRENT moves to the new one; a crash
                // between the two leaves CURRENT on the old, still valid cohort.
                existing?.let { replacePointer("PREVIOUS", it.first, name) }
                replacePointer("CURRENT", name, name, cancellation)
                syncDirectory(directory)
                // Pruning errors are ignored because the publication is already committed once
                // CURRENT has moved.
                runCatching { prune(setOfNotNull(name, existing?.first)) }
                return name
            }
        }
    }

    private fun replacePointer(
        pointer: String,
        name: String,
        suffix: String,
        cancellation: Cancellation? = null,
    ) {
        // The suffix is the new cohort name, so each publication stages a distinct file; a
        // leftover of the same name is removed first, since CREATE_NEW in durableWrite fails on it.
        val target = directory.resolve("$pointer.$suffix")
        Files.deleteIfExists(target)
        durableWrite(target, "$name\n".toByteArray())
        // Cancellation is checked only before the final rename; after the move, the new cohort is
        // visible to readers.
        cancellation?.check()
        Files.move(
            target, directory.resolve(pointer),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        syncDirectory(directory)
    }

    private fun cleanupAbandoned() {
        if (!Files.isDirectory(directory)) return
        runCatching {
            FileChannel.open(
                directory.resolve(".writer.lock"),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            ).use { lockFile ->
                val lock = lockFile.tryLock() ?: return@use
                lock.use {
                    val retained = listOf("CURRENT", "PREVIOUS").mapNotNull(::readOptionalPointer)
                    prune(retained.toSet())
                }
            }
        }
    }

    private fun prune(retained: Set<String>) {
        Files.newDirectoryStream(directory).use { entries ->
            for (entry in entries) {
                val name = entry.fileName.toString()
                when {
                    // Staging pointers are deleted whatever cohort they name, because committed
                    // state lives only in CURRENT and PREVIOUS.
                    stagingPointer.matches(name) -> Files.deleteIfExists(entry)
                    cohortName.matches(name) &&
                        name !in retained &&
                        Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) ->
                        Files.walk(entry).use { walk ->
                            walk.sorted(Comparator.reverseOrder()).forEach(Files::delete)
                        }
                }
            }
        }
        syncDirectory(directory)
    }

    private fun durableWrite(path: Path, bytes: ByteArray) {
        FileChannel.open(
            path,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            // One write call may not take the whole buffer, so the loop repeats until nothing
            // remains.
            while (buffer.hasRemaining()) channel.write(buffer)
            // Forces content and metadata to storage before the caller relies on the file.
            channel.force(true)
        }
    }

    private fun syncDirectory(path: Path) {
        // Forcing a channel opened on the directory flushes its entries, so created and renamed
        // names persist.
        FileChannel.open(path, StandardOpenOption.READ).use { it.force(true) }
    }

    private fun xxh3(bytes: ByteBuffer): String {
        // A supplied checksum receives a read-only view, so it cannot move the caller's position
        // or change the mapped bytes.
        checksum?.let { function ->
            return java.lang.Long.toUnsignedString(function(bytes.asReadOnlyBuffer()), 16).padStart(16, '0')
        }
        val copy = bytes.asReadOnlyBuffer()
        // The scratch size is min(remaining, 16 KiB); 40000 bytes are hashed in chunks of 16384,
        // 16384 and 7232.
        val scratch = ByteArray(minOf(copy.remaining(), SCRATCH_BYTES))
        val digest = Xxh3.backend.stream().use { hash ->
            while (copy.hasRemaining()) {
                val count = minOf(copy.remaining(), scratch.size)
                copy.get(scratch, 0, count)
                hash.update(scratch, 0, count)
            }
            hash.digest()
        }
        // The digest is formatted as unsigned hex padded to 16 digits, so 255 becomes
        // "00000000000000ff", which matches DIGEST.
        return java.lang.Long.toUnsignedString(digest, 16).padStart(16, '0')
    }

    private fun xxh3(bytes: ByteArray): String {
        // Applies the same checksum choice as the buffer overload, so a manifest written from
        // arrays verifies against mapped files.
        val digest = checksum?.invoke(ByteBuffer.wrap(bytes).asReadOnlyBuffer())
            ?: Xxh3.backend.hash(bytes)
        return java.lang.Long.toUnsignedString(digest, 16).padStart(16, '0')
    }

    private companion object {
        /**
         * Lower bound for every catalog file, enforced both by the constructor check and when a
         * manifest is read.
         */
        const val MIN_FILE_BYTES = 12L
        const val MAX_MANIFEST_BYTES = 1024L
        const val MAX_POINTER_BYTES = 80L
        const val SCRATCH_BYTES = 16 * 1024
        val DIGEST = Regex("[0-9a-f]{16}")
        val COHORT_NAME =
            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
