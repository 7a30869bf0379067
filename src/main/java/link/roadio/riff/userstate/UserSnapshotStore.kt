/*
 * Keeps seven user-state documents under one directory so that a crash cannot leave them
 * half-written: one installation file, plus a profile file and a history file for each of three
 * slots. Objects and manifests are named by the hex of their hash. Two small pointer files,
 * CURRENT and PREVIOUS, each name a manifest by hash and length. read follows CURRENT and falls
 * back to PREVIOUS, noting when it did so. publish builds on that read: it writes the objects, the
 * manifest and both pointers, reads CURRENT back, and then prunes files nothing refers to. All
 * public entry points are synchronized on the instance.
 */
package link.roadio.riff.userstate

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.storage.publish.AndroidDirectorySync
import link.roadio.riff.storage.publish.DirectorySync
import link.roadio.riff.userstate.model.FileHeaderModel
import link.roadio.riff.userstate.model.FileRefModel
import link.roadio.riff.userstate.model.ProfileStateModel
import link.roadio.riff.userstate.model.StateManifestModel
import link.roadio.riff.userstate.model.StatePointerModel
import link.roadio.riff.userstate.model.UserStateCodec

/**
 * hash names every object and manifest, and reads recompute it, so it must match the function that
 * wrote the store. checkpoint receives a stage label after each durable step, and an exception
 * thrown from it stops publish at that stage. profileValidation runs only on kind 1 documents.
 */
class UserSnapshotStore(
    private val directory: File,
    private val rootId: Long,
    private val hash: (ByteArray) -> Long = ::nativeXxh3,
    private val sync: DirectorySync = AndroidDirectorySync,
    private val checkpoint: (String) -> Unit = {},
    private val profileValidation: (ProfileStateModel) -> Unit = {},
) {
    // Sorting by kind and then slot fixes the order in which publish writes objects and lists them
    // in the manifest. A pair out of range throws IllegalArgumentException from init, so a bad
    // manifest entry fails readPointer as a validation error.
    data class Key(val kind: Int, val slot: Int) : Comparable<Key> {
        init {
            // Kind 0 is the installation file (slot 0); kinds 1 and 2 use profile slots 1..3.
            require(
                kind in 0..<3 &&
                    if (kind == 0) slot == 0 else slot in 1..3,
            )
        }
        override fun compareTo(other: Key) = compareValuesBy(this, other, Key::kind, Key::slot)
    }

    data class Snapshot(val manifest: StateManifestModel, val documents: Map<Key, ByteArray>)

    private val objects = File(directory, "objects")
    private val manifests = File(directory, "manifests")
    // Set when read had to use PREVIOUS. publish reads it once to decide whether to quarantine
    // evidence and overwrite mismatched immutable files.
    private var recoveredFromPrevious = false

    @Synchronized
    fun read(): Snapshot? {
        val current = File(directory, "CURRENT")
        val previous = File(directory, "PREVIOUS")
        // Null means a fresh store with no pointer at all. If a pointer exists but nothing
        // validates, read throws instead.
        if (!current.present() && !previous.present()) return null
        // Only validation failures are caught here; an IOException from either pointer propagates
        // out of read unchanged.
        val currentResult = validation { readPointer(current) }
        currentResult.getOrNull()?.let {
            recoveredFromPrevious = false
            return it
        }
        val previousResult = validation { readPointer(previous) }
        if (previousResult.isSuccess) recoveredFromPrevious = true
        previousResult.exceptionOrNull()?.let {
            // Here CURRENT has always failed, so its error becomes the cause and PREVIOUS's error
            // is not attached.
            throw IllegalStateException("No valid user-state CURRENT or PREVIOUS", currentResult.exceptionOrNull() ?: it)
        }
        return previousResult.getOrThrow()
    }

    // Commit order: objects, then the manifest, then PREVIOUS pointing at the old
    // manifest, then CURRENT. Each file is written to a .pending sibling, fsynced
    // and atomically renamed, and its directory is synced afterwards.
    @Synchronized
    fun publish(replacements: Map<Key, ByteArray>): Snapshot {
        // Reading first validates the committed state and may set recoveredFromPrevious, which
        // decides below whether this publish is a repair.
        val committed = read()
        require(replacements.isNotEmpty())
        // Replacements win over committed documents. They are copied so that later changes to the
        // caller's arrays cannot alter what is hashed and written. On a fresh store, the
        // replacements alone must cover all seven keys.
        val documents = (committed?.documents.orEmpty() + replacements.mapValues { it.value.copyOf() })
        require(documents.keys == allKeys())
        documents.forEach { (key, bytes) -> validateDocument(key, bytes) }
        replacements.forEach { (key, bytes) ->
            val proposed = header(key, bytes).generation
            val previousGeneration = committed?.documents?.get(key)?.let { header(key, it).generation }
            // A new document starts at generation 0, and each replacement must be exactly one more
            // than the committed one; for example, committed 4 requires 5. Math.addExact throws
            // ArithmeticException rather than wrapping at Long.MAX_VALUE.
            require(if (previousGeneration == null) proposed == 0L else proposed == Math.addExact(previousGeneration, 1L))
        }
        UserStateValidation.transition(committed?.documents, documents, replacements.keys)

        // Captured before preserveRecoveryEvidence clears the flag, so it still governs every
        // immutable write in this call.
        val repairing = recoveredFromPrevious
        if (repairing) preserveRecoveryEvidence()
        require(directory.isDirectory || directory.mkdirs())
        require(objects.isDirectory || objects.mkdir())
        require(manifests.isDirectory || manifests.mkdir())
        sync.sync(directory.toPath())

        // Unchanged documents hash to their existing names, so immutable only re-checks those
        // files; changed content gets a new file.
        val files = documents.toSortedMap().map { (key, bytes) ->
            val id = hash(bytes)
            immutable(File(objects, "${contentHex(id)}.fb"), bytes, repairing)
            checkpoint("object")
            FileRefModel(key.kind, key.slot, header(key, bytes).generation, id, bytes.size.toLong(), contentHex(id))
        }
        val manifest = StateManifestModel(1, rootId, files)
        val manifestBytes = UserStateCodec.encode(manifest)
        val manifestHash = hash(manifestBytes)
        immutable(File(manifests, "${contentHex(manifestHash)}.fb"), manifestBytes, repairing)
        checkpoint("manifest")
        val current = UserStateCodec.encode(
            StatePointerModel(1, manifestHash, manifestBytes.size.toLong(), contentHex(manifestHash)),
        )
        // PREVIOUS is repointed at the old manifest before CURRENT moves. Until CURRENT's rename
        // completes, CURRENT still names the old, complete manifest, and afterwards both
        // generations stay reachable. immutable writes the old manifest if it is missing and
        // otherwise checks it.
        committed?.let {
            val oldBytes = UserStateCodec.encode(it.manifest)
            val oldHash = hash(oldBytes)
            immutable(File(manifests, "${contentHex(oldHash)}.fb"), oldBytes)
            replace(
                File(directory, "PREVIOUS"),
                UserStateCodec.encode(StatePointerModel(1, oldHash, oldBytes.size.toLong(), contentHex(oldHash))),
            )
        }
        checkpoint("previous")
        replace(File(directory, "CURRENT"), current)
        checkpoint("current")
        // Reading CURRENT back returns exactly what a later read would see, and publish fails if
        // the written state does not validate.
        val published = readPointer(File(directory, "CURRENT"))
        // Pruning errors are swallowed because the commit is already durable; leftovers become
        // candidates again on the next publish.
        runCatching { collectGarbage() }
        return published
    }

    @Synchronized
    fun <T : AutoCloseable> openCurrent(open: (File) -> T): Map<Key, T> {
        val snapshot = read() ?: throw IllegalStateException("Required value was null.")
        val opened = linkedMapOf<Key, T>()
        // Opens objects in manifest order. If any open throws, the handles already opened are
        // closed, with their close errors ignored, and the original error is rethrown, so the
        // caller owns handles only on success.
        try {
            snapshot.manifest.files.forEach {
                opened[Key(it.kind, it.profileSlot)] = open(File(objects, "${contentHex(it.objectId ?: error("Required value was null."))}.fb"))
            }
            return opened
        } catch (error: Throwable) {
            opened.values.forEach { runCatching { it.close() } }
            throw error
        }
    }

    private fun readPointer(file: File): Snapshot {
        // Every read is capped: pointers at 4096 bytes, manifests at 65536 and objects at the
        // default 67108864. The hex text stored beside each id must equal contentHex of that id.
        val pointer = UserStateCodec.decodeStatePointer(file.bounded(4096))
        require(pointer.formatVersion == 1)
        val manifestHash = pointer.manifestId ?: error("Required value was null.")
        require(pointer.xxh364 == contentHex(manifestHash))
        val manifestBytes = File(manifests, "${contentHex(manifestHash)}.fb").bounded(65536)
        require(manifestBytes.size.toLong() == pointer.byteLength && hash(manifestBytes) == manifestHash)
        val manifest = UserStateCodec.decodeStateManifest(manifestBytes)
        require(manifest.formatVersion == 1)
        val manifestRoot = manifest.rootId
        require(manifestRoot != null && manifestRoot == rootId)
        // Seven entries, the duplicate check and the final key-set comparison together mean every
        // key of allKeys appears exactly once.
        require(manifest.files.size == 7)
        val documents = linkedMapOf<Key, ByteArray>()
        manifest.files.forEach { file ->
            val key = Key(file.kind, file.profileSlot)
            require(key !in documents)
            val id = file.objectId ?: error("Required value was null.")
            require(file.xxh364 == contentHex(id))
            val bytes = File(objects, "${contentHex(id)}.fb").bounded()
            require(file.byteLength == bytes.size.toLong() && hash(bytes) == id)
            validateDocument(key, bytes)
            // The manifest's generation must equal the one in the document header, which is the
            // value publish increments from.
            require(header(key, bytes).generation == file.generation)
            documents[key] = bytes
        }
        require(documents.keys == allKeys())
        return Snapshot(manifest, documents)
    }

    private fun validateDocument(key: Key, bytes: ByteArray) {
        validate(key, bytes, ContentIds(hash))
        // Runs after validate, so the hook only sees profiles that passed the built-in checks.
        if (key.kind == 1) profileValidation(UserStateCodec.decodeProfileState(bytes))
    }

    // Copies the pointers, objects and manifests into a quarantine folder named
    // after the pointer contents before a repair overwrites anything.
    private fun preserveRecoveryEvidence() {
        // Reads without following symbolic links. A link, a directory or a file over 67108864
        // bytes fails the require and aborts the repair before any store file is written.
        fun readEvidence(file: File): ByteArray {
            val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            require(attributes.isRegularFile && attributes.size() <= 67108864L)
            return file.readBytes()
        }
        val pointers = listOf("CURRENT", "PREVIOUS").associateWith { name ->
            File(directory, name).takeIf { it.present() }?.let { readEvidence(it) }
        }
        // The folder name hashes each pointer's name, a presence flag, its length and its bytes.
        // The same damaged pointer state therefore always maps to the same quarantine folder, and
        // a retried repair reuses it.
        val identity = ContentIds(hash).id("user-state-recovery-evidence") {
            pointers.forEach { (name, bytes) ->
                text(name)
                bool(bytes != null)
                if (bytes != null) {
                    int(bytes.size)
                    raw(bytes)
                }
            }
        }
        val evidence = File(File(directory, "quarantine"), contentHex(identity))
        require(evidence.isDirectory || evidence.mkdirs())
        listOf(
            directory to setOf("CURRENT", "PREVIOUS"),
            objects to null,
            manifests to null,
        ).forEach { (source, allowed) ->
            val target = if (source == directory) evidence else File(evidence, source.name)
            require(target.isDirectory || target.mkdir())
            // Only CURRENT and PREVIOUS are taken from the store root, and only names of 16
            // lowercase hex digits plus .fb from objects and manifests, so .pending leftovers are
            // not copied. A null listing skips that source.
            source.listFiles()?.filter {
                allowed?.contains(it.name) ?: it.name.matches(Regex("[0-9a-f]{16}\\.fb"))
            }?.forEach { displaced ->
                val copied = readEvidence(displaced)
                val destination = File(target, displaced.name)
                // A copy left by an earlier attempt must match in length and hash; otherwise the
                // repair stops rather than replacing the evidence.
                if (destination.present()) {
                    val existing = readEvidence(destination)
                    require(existing.size == copied.size && hash(existing) == hash(copied)) { "Invalid recovery evidence integrity" }
                } else {
                    replace(destination, copied)
                }
            }
            // Syncing each target, then the evidence folder, quarantine and the store root, makes
            // the copies and their entries durable before anything in the store is overwritten.
            sync.sync(target.toPath())
        }
        sync.sync(evidence.toPath())
        sync.sync(File(directory, "quarantine").toPath())
        sync.sync(directory.toPath())
        recoveredFromPrevious = false
    }

    private fun collectGarbage() {
        val retained = listOfNotNull(
            readPointer(File(directory, "CURRENT")),
            File(directory, "PREVIOUS").takeIf { it.present() }?.let { readPointer(it) },
        )
        // Manifest names are recomputed by hashing the re-encoded manifest, the same way publish
        // names the manifest it writes.
        val objectIds = retained.flatMap { it.manifest.files }.map { "${contentHex(it.objectId ?: error("Required value was null."))}.fb" }.toSet()
        val manifestIds = retained.map { "${contentHex(hash(UserStateCodec.encode(it.manifest)))}.fb" }.toSet()
        // Both pointers are fully re-validated first. If PREVIOUS exists but is invalid,
        // readPointer throws before anything is deleted.
        listOf(objects to objectIds, manifests to manifestIds).forEach { (directory, retained) ->
            directory.listFiles()
                ?.filter {
                    // Only regular files that are not links and have store-style names are
                    // deleted, including stale .pending files from interrupted writes; anything
                    // else in the folders is left alone.
                    !Files.isSymbolicLink(it.toPath()) &&
                        it.isFile &&
                        it.name.matches(Regex("[0-9a-f]{16}\\.fb(?:\\.pending)?")) &&
                        it.name !in retained
                }
                ?.forEach { Files.delete(it.toPath()) }
            sync.sync(directory.toPath())
        }
    }

    // A file that already holds the expected bytes is left untouched. A present file that fails
    // the length and hash check, or cannot be read within bounds, throws unless repairing, in
    // which case it is replaced atomically.
    private fun immutable(file: File, bytes: ByteArray, repairing: Boolean = false) {
        if (file.present()) {
            val existingResult = validation {
                val existing = file.bounded()
                require(existing.size == bytes.size && hash(existing) == hash(bytes)) { "Invalid immutable object integrity" }
            }
            if (existingResult.isFailure) {
                if (!repairing) existingResult.getOrThrow()
                replace(file, bytes)
            }
        } else {
            val pending = File(file.parentFile, "${file.name}.pending")
            pending.force(bytes)
            checkpoint("forced")
            // The rename makes the file appear only with its full, fsynced content, and the parent
            // sync makes the new directory entry durable.
            Files.move(pending.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
            sync.sync(file.parentFile?.toPath() ?: error("Required value was null."))
        }
    }

    // Always overwrites, and is used for pointers, repaired files and evidence copies. After a
    // crash the target holds either the old bytes or the new ones, possibly alongside a .pending
    // sibling.
    private fun replace(file: File, bytes: ByteArray) {
        val pending = File(file.parentFile, "${file.name}.pending")
        pending.force(bytes)
        Files.move(
            pending.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        sync.sync(file.parentFile?.toPath() ?: error("Required value was null."))
    }

    private fun File.force(bytes: ByteArray) {
        FileOutputStream(this).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
    }

    // Size is checked from metadata first and then again while reading, in case the file grows in
    // between. A missing file becomes IllegalArgumentException, so validation treats it as invalid
    // state rather than an I/O error.
    private fun File.bounded(limit: Int = 67108864): ByteArray {
        val attributes = try {
            Files.readAttributes(toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (error: NoSuchFileException) {
            throw IllegalArgumentException("Missing user-state member", error)
        }
        require(attributes.isRegularFile && attributes.size() in 8L..limit.toLong()) { "Invalid user-state object length" }
        return FileInputStream(this).use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Written as a subtraction so that size plus read cannot overflow Int. For
                    // example, with limit 4096, 4000 bytes buffered and 200 more read, the check
                    // is 4000 <= 3896, which throws.
                    require(output.size() <= limit - read)
                    output.write(buffer, 0, read)
                }
            }.toByteArray()
        }
    }

    companion object {
        /**
         * Same bounds as bounded, but reads the whole file at once and then checks the length
         * actually read; existingRootId uses it.
         */
        private fun File.limited(limit: Int): ByteArray {
            val attributes = try {
                Files.readAttributes(toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            } catch (error: NoSuchFileException) {
                throw IllegalArgumentException("Missing user-state descriptor", error)
            }
            require(attributes.isRegularFile && attributes.size() in 8L..limit.toLong())
            val bytes = readBytes()
            require(bytes.size in 8..limit)
            return bytes
        }

        /**
         * Checks existence without following links, so a dangling symbolic link still counts as
         * present; other I/O errors propagate.
         */
        private fun File.present(): Boolean = try {
            Files.readAttributes(toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            true
        } catch (error: NoSuchFileException) {
            false
        }

        // Turns validation failures into a Result while letting I/O errors propagate.
        private fun <T> validation(action: () -> T): Result<T> = try {
            Result.success(action())
        } catch (error: IOException) {
            throw error
        } catch (error: IllegalArgumentException) {
            Result.failure(error)
        } catch (error: IllegalStateException) {
            Result.failure(error)
        } catch (error: IndexOutOfBoundsException) {
            Result.failure(error)
        }

        /**
         * Seven keys: (0,0), then (1,s) and (2,s) for slots 1 to 3.
         */
        fun allKeys(): Set<Key> = setOf(Key(0, 0)) + (1..3).flatMap {
            listOf(Key(1, it), Key(2, it))
        }

        /**
         * Any kind other than 0 and 1 decodes as listening history; Key only admits 2 there.
         */
        fun header(key: Key, bytes: ByteArray): FileHeaderModel = when (key.kind) {
            0 -> UserStateCodec.decodeInstallationState(bytes).header
            1 -> UserStateCodec.decodeProfileState(bytes).header
            else -> UserStateCodec.decodeListeningHistory(bytes).header
        }

        fun validate(key: Key, bytes: ByteArray, ids: ContentIds? = null) {
            // The slot recorded inside the document must match its key, so a document cannot be
            // filed under another slot.
            require(header(key, bytes).profileSlot == key.slot)
            when (key.kind) {
                0 -> UserStateValidation.installation(UserStateCodec.decodeInstallationState(bytes))
                1 -> UserStateValidation.profile(UserStateCodec.decodeProfileState(bytes), ids)
                else -> {
                    // History documents are whole 4096-byte pages, at most three of them: 4096,
                    // 8192 or 12288 bytes.
                    require(bytes.size <= UserStateValidation.HISTORY_BYTES && bytes.size % UserStateValidation.ALIGNMENT == 0)
                    // Every byte from the offset returned by UserStateWireVerifier.verify to the
                    // end must be zero.
                    require((UserStateWireVerifier.verify(bytes, "ListeningHistory") until bytes.size).all { bytes[it].toInt() == 0 }) {
                        "Invalid history padding"
                    }
                    UserStateValidation.history(UserStateCodec.decodeListeningHistory(bytes))
                }
            }
        }

        /**
         * Reads only a pointer and its manifest, never the objects, to learn an existing store's
         * root id without building a store instance. CURRENT is tried first, then PREVIOUS, and
         * null means neither pointer exists.
         */
        fun existingRootId(directory: File, hash: (ByteArray) -> Long = ::nativeXxh3): Long? {
            val pointers = listOf(File(directory, "CURRENT"), File(directory, "PREVIOUS"))
            if (pointers.none { it.present() }) return null
            fun rootIdFrom(pointer: File): Long {
                val pointerValue = UserStateCodec.decodeStatePointer(pointer.limited(4096))
                require(pointerValue.formatVersion == 1)
                require(pointerValue.xxh364 == contentHex(pointerValue.manifestId ?: error("Required value was null.")))
                val manifest = File(directory, "manifests/${contentHex(pointerValue.manifestId ?: error("Required value was null."))}.fb").limited(65536)
                require(manifest.size.toLong() == pointerValue.byteLength && hash(manifest) == pointerValue.manifestId)
                return UserStateCodec.decodeStateManifest(manifest).rootId ?: error("Required value was null.")
            }
            // The non-local return leaves with the first valid root id, and a validation error on
            // one pointer moves on to the next.
            pointers.forEach { pointer -> validation { rootIdFrom(pointer) }.getOrNull()?.let { return it } }
            throw IllegalStateException("No valid user-state root descriptor")
        }
    }
}
