/*
 * Tracks which storage root holds the app's data (HU under noBackupFilesDir, or a removable SD
 * volume identified by its lowercased UUID) and moves that data between roots. A key/value journal
 * in RootBootstrap records the current selection and, while a move is running, its phase plus the
 * source, target and quarantine paths. prepareForStartup must run before the root is used, because
 * it finishes a pending reset and rolls back or cleans up a half-finished move. A move copies the
 * tree into a staging sibling and compares inventories of sizes and xxh3 hashes. It then swaps the
 * copy into place by rename, syncing the directories, and only then commits the new selection. A
 * confirmed reset to Internal is journaled before any files change, so it can be completed after a
 * crash.
 */
package link.roadio.riff.storage.root

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.SortedMap
import link.roadio.riff.config.PackagedConfiguration
import link.roadio.riff.storage.hash.NativeXxh3Factory
import link.roadio.riff.storage.publish.AndroidDirectorySync
import link.roadio.riff.storage.publish.DirectorySync
import link.roadio.riff.userstate.android.RuntimeIds

/** Durable selected-root control plane for player state and scan index. */
class ApplicationDataStorage(
    context: Context,
    private val directorySync: DirectorySync = AndroidDirectorySync,
    private val portableRoots: (() -> List<PortableDataRoot>)? = null,
) {
    /**
     * Keeps the application context, so this object does not hold on to the component that created
     * it.
     */
    private val context = context.applicationContext
    private val bootstrap = RootBootstrap(this.context)

    /**
     * Returns whether the selected root can be used; callers that need the root go through this
     * first, directly or via activeRoot.
     */
    fun prepareForStartup(): Boolean = bootstrap.transaction { prepareLocked() }

    private fun prepareLocked(): Boolean {
        // A leftover reset reference means the user already confirmed Internal; finishing it also
        // removes every migration key, so no stale migration is replayed after it.
        if (bootstrap.contains(KEY_INTERNAL_RESET)) finishConfirmedInternalReset()
        // When a journaled path's volume is absent, recovery is not attempted and the journal is
        // kept until that volume returns.
        if (!selectedRootAvailable() || !migrationPathsAvailable()) return false
        recoverInterruptedMigration()
        // Only the HU root is created on demand; an SD root comes into being only through
        // migration.
        if (selection().location == ApplicationDataLocation.HU) initializeInternalRoot()
        return selectedRootAvailable()
    }

    fun selection(): ApplicationDataSelection =
        bootstrap.transaction { selectionLocked() }

    private fun selectionLocked(): ApplicationDataSelection =
        ApplicationDataSelection(
            location = ApplicationDataLocation.valueOf(bootstrap.getString(KEY_LOCATION, ApplicationDataLocation.HU.name)!!),
            portableVolumeId = bootstrap.getString(KEY_VOLUME_ID, null),
        )

    fun activeRoot(): File =
        bootstrap.transaction { activeRootLocked() }

    private fun activeRootLocked(): File {
        // Throws rather than falling back, so callers never silently write to a root other than
        // the selected one.
        if (!prepareForStartup()) error("Selected application-data storage is unavailable")
        return rootFor(selection())
    }

    fun activeRootOrNull(): File? = runCatching { activeRoot() }.getOrNull()

    /**
     * True only when no reset or migration is pending and the current root resolves to expected
     * and is a readable, writable directory; verifyWrites = false avoids writing probe files
     * during this check.
     */
    fun ownsAdmittedRoot(expected: File): Boolean = bootstrap.transaction {
        !bootstrap.contains(KEY_INTERNAL_RESET) &&
            bootstrap.getString(KEY_PHASE, PHASE_IDLE) == PHASE_IDLE && runCatching {
                val selection = selectionLocked()
                val current = resolveRoot(selection, verifyWrites = false)
                current == expected && current.isDirectory && current.canRead() && current.canWrite()
            }.getOrDefault(false)
    }

    fun selectedRootAvailable(): Boolean = bootstrap.transaction { selectedRootAvailableLocked() }

    private fun selectedRootAvailableLocked(): Boolean =
        !bootstrap.contains(KEY_INTERNAL_RESET) && runCatching {
            val selection = selection()
            val root = rootFor(selection)
            selection.location == ApplicationDataLocation.HU ||
                root.isDirectory && probe(root)
        }.getOrDefault(false)

    fun cachedApplicationMode(): String =
        bootstrap.getString(KEY_APPLICATION_MODE, null)?.takeIf {
            it in setOf("aaos", "automotive", "phone")
        } ?: PackagedConfiguration.snapshot.applicationMode

    fun cacheApplicationMode(mode: String) {
        if (mode in setOf("aaos", "automotive", "phone")) bootstrap.edit().putString(KEY_APPLICATION_MODE, mode).commit()
    }

    fun savedDisplayName(): String =
        (bootstrap.getString(KEY_VOLUME_LABEL, null) ?: EXTERNAL_DISPLAY_NAME).filterNot(Char::isISOControl).take(120)

    fun displayName(selection: ApplicationDataSelection = selection()): String =
        when (selection.location) {
            ApplicationDataLocation.HU -> INTERNAL_DISPLAY_NAME
            // The name is looked up among the volumes eligible now, so an absent card shows the
            // generic external label instead.
            ApplicationDataLocation.SD -> eligiblePortableRoots()
                .firstOrNull { root -> root.volumeId == selection.portableVolumeId }?.displayName
                ?: EXTERNAL_DISPLAY_NAME
        }

    fun rootFor(selection: ApplicationDataSelection): File = resolveRoot(selection, verifyWrites = true)

    /**
     * For SD, exactly one candidate must carry the selected volume id; zero matches (card removed)
     * or several both throw, and the result is riff-data-v1 inside that volume's app directory.
     */
    private fun resolveRoot(selection: ApplicationDataSelection, verifyWrites: Boolean): File =
        when (selection.location) {
            ApplicationDataLocation.HU -> huRoot()
            ApplicationDataLocation.SD -> {
                val volumeId = selection.portableVolumeId ?: throw IllegalArgumentException("Selected external storage has no stable volume identity")
                val matches = portableCandidates(verifyWrites).filter { it.volumeId == volumeId }
                File(matches.singleOrNull()?.applicationDirectory ?: throw IllegalArgumentException("Selected external storage is not mounted and writable"), ROOT_DIRECTORY)
            }
        }

    fun eligiblePortableRoots(): List<PortableDataRoot> = portableCandidates(verifyWrites = true)

    private fun portableCandidates(verifyWrites: Boolean): List<PortableDataRoot> =
        portableRoots?.invoke() ?: context.getExternalFilesDirs(null).asSequence().filterNotNull().mapNotNull { directory ->
            portableRoot(directory, verifyWrites)
        }.distinctBy(PortableDataRoot::volumeId).sortedBy { it.volumeId }.toList()

    /** Fully copies, verifies, flush-publishes, and atomically selects [targetSelection]. */
    fun migrateTo(targetSelection: ApplicationDataSelection): File =
        bootstrap.transaction { migrateLocked(targetSelection) }

    private fun migrateLocked(targetSelection: ApplicationDataSelection): File {
        val current = selection()
        // Selecting the current location again copies nothing and just returns the active root.
        if (current == targetSelection) return activeRoot()
        val source = rootFor(current)
        if (!source.isDirectory) throw IllegalArgumentException("Active application-data root is unavailable")
        val target = rootFor(targetSelection)
        val parent = requireNotNull(target.parentFile)
        // Staging and quarantine sit beside the target in the same parent, so publishing and
        // quarantining are plain renames within one directory.
        val staging = File(parent, ".$ROOT_DIRECTORY.migrating")
        val quarantine = File(parent, ".$ROOT_DIRECTORY.replaced")
        // Leftovers from an earlier attempt are removed so the copy starts empty and the later
        // renames do not collide.
        deleteTree(staging); deleteTree(quarantine)
        val inventory = inventory(source)
        // Only file bytes count toward the space check; for example, files of 10 and 5 bytes need
        // 15 usable bytes in the parent.
        val bytes = inventory.values.filterNot(FileDigest::directory).sumOf(FileDigest::length)
        if (parent.usableSpace < bytes) throw IllegalArgumentException("Insufficient destination space")
        val targetExisted = target.exists()
        // The journal is written before anything at the target changes, so recovery knows which
        // paths to clean up or restore.
        recordMigration(PHASE_COPYING, source, target, quarantine, targetExisted, targetSelection)
        var published = false
        try {
            copyTree(source, staging)
            // Any missing or extra entry, or any size or hash difference, aborts the move before
            // the target is touched.
            if (inventory(staging) != inventory) throw IllegalArgumentException("Destination inventory validation failed")
            updateMigrationPhase(PHASE_PUBLISHING)
            if (targetExisted) {
                // The existing target is moved aside rather than deleted, so it can be restored if
                // publishing fails.
                if (!target.renameTo(quarantine)) throw IllegalArgumentException("Could not quarantine previous destination root")
                directorySync.sync(parent.toPath())
            }
            if (!staging.renameTo(target)) throw IllegalArgumentException("Could not publish migrated application-data root")
            published = true
            // The parent is synced after the rename so the new directory entry is on disk before
            // the selection points at it.
            directorySync.sync(parent.toPath())
            // Selection, label and the SWITCHED phase land in one commit; from here on, recovery
            // keeps the new root and only removes leftovers.
            commitSelection(targetSelection, PHASE_SWITCHED, source, target, quarantine)
            deleteTree(quarantine); directorySync.sync(parent.toPath()); clearMigration()
            return target
        } catch (failure: Throwable) {
            deleteTree(staging)
            // Rollback happens only while the old selection is still active; after
            // commitSelection, the SWITCHED journal is left for startup recovery to clean.
            if (selection() == current) {
                // Once published, the target holds the copy, which must go before the quarantined
                // original is renamed back.
                if (published) deleteTree(target)
                restoreReplacedTarget(target, quarantine)
                directorySync.sync(parent.toPath()); clearMigration()
            }
            throw failure
        }
    }

    /** Enables packaged Internal only after ordinary external storage has proven unusable. */
    fun resetToInternal(expected: ApplicationDataSelection): Boolean =
        bootstrap.transaction { resetLocked(expected) }

    private fun resetLocked(expected: ApplicationDataSelection): Boolean {
        // Throws when the selection changed since the caller saw it, or when it is not SD, so a
        // stale confirmation cannot reset some other selection.
        if (selection() != expected || expected.location != ApplicationDataLocation.SD) error("Storage selection changed")
        // Returns false without changing anything while the SD root still works.
        if (selectedRootAvailable()) return false
        // The reset reference is persisted before any file change, so a crash after this point
        // completes the reset at the next startup.
        if (!bootstrap.edit().putString(KEY_INTERNAL_RESET, RuntimeIds.reference("internal-reset", listOf(expected.location.name, expected.portableVolumeId.orEmpty()))).commit()) require(false)
        finishConfirmedInternalReset()
        return true
    }

    /**
     * Renames the existing HU root to a quarantine folder named after the reference, keeping the
     * old Internal data. If that folder already exists from an interrupted run, the rename is
     * skipped. It then creates fresh player and indexer folders and, in one commit, selects HU and
     * drops the volume, reset and migration keys.
     */
    private fun finishConfirmedInternalReset() {
        val reference = bootstrap.getString(KEY_INTERNAL_RESET, null) ?: throw IllegalArgumentException("Required value was null.")
        // The reference must be exactly 16 lowercase hex characters before it becomes part of a
        // folder name.
        require(reference.matches(Regex("[0-9a-f]{16}")))
        val target = huRoot()
        val quarantine = File(context.noBackupFilesDir, ".$ROOT_DIRECTORY.reset-$reference")
        if (target.exists() && !quarantine.exists() && !target.renameTo(quarantine)) {
            throw IllegalArgumentException("Could not retire previous Internal data")
        }
        require(File(target, "player").mkdirs() || File(target, "player").isDirectory)
        require(File(target, "indexer").mkdirs() || File(target, "indexer").isDirectory)
        AndroidDirectorySync.sync(target.toPath()); AndroidDirectorySync.sync(context.noBackupFilesDir.toPath())
        val activated = bootstrap.edit().putString(KEY_LOCATION, ApplicationDataLocation.HU.name)
            .remove(KEY_VOLUME_ID).remove(KEY_VOLUME_LABEL).remove(KEY_INTERNAL_RESET)
            .remove(KEY_PHASE).remove(KEY_SOURCE).remove(KEY_TARGET).remove(KEY_REPLACED)
            .remove(KEY_TARGET_EXISTED).remove(KEY_TARGET_LOCATION).remove(KEY_TARGET_VOLUME_ID).commit()
        if (!activated) throw IllegalArgumentException("Could not activate fresh Internal application-data root")
    }

    private fun migrationPathsAvailable(): Boolean {
        // A SWITCHED journal needs only the target's volume, because that phase cleans up next to
        // the target and never touches the source.
        val phase = bootstrap.getString(KEY_PHASE, PHASE_IDLE)
        if (phase == PHASE_IDLE) return true
        val keys = when (phase) {
            PHASE_SWITCHED -> listOf(KEY_TARGET)
            else -> listOf(KEY_SOURCE, KEY_TARGET)
        }
        // Every journaled path must be missing-free and lie under an available root.
        return keys.all { key ->
            val path = bootstrap.getString(key, null)?.let(::File) ?: return@all false
            // A journaled path counts as available when it lies under noBackupFilesDir or under an
            // eligible portable directory; a missing key fails the check.
            path.toPath().startsWith(context.noBackupFilesDir.toPath()) ||
                eligiblePortableRoots().any { path.toPath().startsWith(it.applicationDirectory.toPath()) }
        }
    }

    private fun huRoot(): File = File(context.noBackupFilesDir, ROOT_DIRECTORY)

    /**
     * Accepts only mounted, removable, non-emulated directories whose storage volume has a
     * non-blank UUID and that are writable. The id is lowercased, so "ABCD-1234" and "abcd-1234"
     * match, and a blank description falls back to the generic label.
     */
    private fun portableRoot(directory: File, verifyWrites: Boolean): PortableDataRoot? {
        if (Environment.getExternalStorageState(directory) != Environment.MEDIA_MOUNTED) return null
        if (!Environment.isExternalStorageRemovable(directory) || Environment.isExternalStorageEmulated(directory)) return null
        val volume = context.getSystemService(StorageManager::class.java)
            ?.getStorageVolume(directory) ?: return null
        val volumeId = volume.uuid?.trim()?.takeIf(String::isNotEmpty) ?: return null
        if (!directory.isDirectory || !directory.canWrite() || (verifyWrites && !probe(directory))) return null
        return PortableDataRoot(volumeId.lowercase(Locale.ROOT), directory, volume.getDescription(context).trim().ifEmpty { EXTERNAL_DISPLAY_NAME })
    }

    /**
     * Creates the directory if needed, writes a per-directory named file, syncs it, reads it back
     * and compares, then deletes it; any exception reports false.
     */
    private fun probe(directory: File): Boolean = runCatching {
        require(directory.isDirectory || directory.mkdirs())
        val reference = RuntimeIds.reference("storage-probe", listOf(directory.absolutePath))
        val file = File(directory, ".riff-probe-$reference")
        val payload = "riff-storage-probe-v1:$reference".toByteArray(Charsets.UTF_8)
        RandomAccessFile(file, "rw").use { raf ->
            raf.write(payload); raf.fd.sync(); raf.seek(0); val read = ByteArray(payload.size); raf.readFully(read)
            require(read.contentEquals(payload))
        }
        require(file.delete())
    }.isSuccess

    private fun initializeInternalRoot() {
        val root = huRoot(); require(root.exists() || root.mkdirs()) { "Could not create HU application-data root" }
        val marker = File(root, "indexer")
        require(File(root, "player").isDirectory || File(root, "player").mkdirs())
        require(marker.isDirectory || marker.mkdirs())
        // The location key is written only when absent, so a fresh install records HU without
        // overwriting an existing selection.
        if (!bootstrap.contains(KEY_LOCATION)) require(bootstrap.edit().putString(KEY_LOCATION, ApplicationDataLocation.HU.name).commit())
    }

    /**
     * COPYING removes only staging, because the target was not changed. PUBLISHING deletes staging
     * and then either renames the quarantined original back or removes a target that did not exist
     * before. SWITCHED keeps the new root and removes staging and quarantine. The journal is then
     * cleared.
     */
    private fun recoverInterruptedMigration() {
        val phase = bootstrap.getString(KEY_PHASE, PHASE_IDLE)
        if (phase == PHASE_IDLE) return
        val target = bootstrap.getString(KEY_TARGET, null)?.let(::File)
        val quarantine = bootstrap.getString(KEY_REPLACED, null)?.let(::File)
        val targetExisted = bootstrap.getBoolean(KEY_TARGET_EXISTED, false)
        when (phase) {
            PHASE_COPYING -> target?.also { deleteTree(File(requireNotNull(it.parentFile), ".$ROOT_DIRECTORY.migrating")) }
            PHASE_SWITCHED -> {
                target?.also { deleteTree(File(requireNotNull(it.parentFile), ".$ROOT_DIRECTORY.migrating")) }
                quarantine?.also(::deleteTree)
            }
            PHASE_PUBLISHING -> if (target != null && quarantine != null) {
                val staging = File(requireNotNull(target.parentFile), ".$ROOT_DIRECTORY.migrating")
                deleteTree(staging)
                // If the quarantine does not exist yet, the original was never renamed away and is
                // still at the target, so it is left in place.
                if (targetExisted) { if (quarantine.exists()) { deleteTree(target); if (!quarantine.renameTo(target)) throw IllegalArgumentException("Could not restore previous destination root") } }
                else deleteTree(target)
            }
        }
        target?.parentFile?.let { directorySync.sync(it.toPath()) }
        clearMigration()
    }

    /**
     * Journals the phase, paths and target selection in a single commit; failure throws before any
     * copying starts.
     */
    private fun recordMigration(phase: String, source: File, target: File, quarantine: File, targetExisted: Boolean, targetSelection: ApplicationDataSelection) {
        require(bootstrap.edit().putString(KEY_PHASE, phase).putString(KEY_SOURCE, source.absolutePath)
            .putString(KEY_TARGET, target.absolutePath).putString(KEY_REPLACED, quarantine.absolutePath)
            .putBoolean(KEY_TARGET_EXISTED, targetExisted).putString(KEY_TARGET_LOCATION, targetSelection.location.name)
            .putString(KEY_TARGET_VOLUME_ID, targetSelection.portableVolumeId).commit()) { "Could not persist migration journal" }
    }

    private fun commitSelection(selection: ApplicationDataSelection, phase: String, source: File, target: File, quarantine: File) {
        require(bootstrap.edit().putString(KEY_LOCATION, selection.location.name)
            .putString(KEY_VOLUME_ID, selection.portableVolumeId)
            .putString(KEY_VOLUME_LABEL, displayName(selection))
            .putString(KEY_PHASE, phase).putString(KEY_SOURCE, source.absolutePath)
            .putString(KEY_TARGET, target.absolutePath).putString(KEY_REPLACED, quarantine.absolutePath)
            .commit()) { "Could not activate migrated application-data root" }
    }

    private fun updateMigrationPhase(phase: String) {
        require(bootstrap.edit().putString(KEY_PHASE, phase).commit()) { "Could not update migration journal" }
    }

    private fun restoreReplacedTarget(target: File, quarantine: File) {
        if (quarantine.exists()) { deleteTree(target); if (!quarantine.renameTo(target)) throw IllegalArgumentException("Could not restore previous destination root") }
    }

    /**
     * With the phase key removed it reads as IDLE, which every phase check treats as no migration.
     */
    private fun clearMigration() {
        require(bootstrap.edit().remove(KEY_PHASE).remove(KEY_SOURCE).remove(KEY_TARGET).remove(KEY_REPLACED)
            .remove(KEY_TARGET_EXISTED).remove(KEY_TARGET_LOCATION).remove(KEY_TARGET_VOLUME_ID).commit()) { "Could not clear migration journal" }
    }

    /**
     * Directories are stored with zero length and hash, so for them the comparison checks only
     * presence.
     */
    private data class FileDigest(val directory: Boolean, val length: Long, val xxh3: Long)

    /**
     * Keys are paths relative to root with '/' separators, and the root itself maps to ".".
     */
    private fun inventory(root: File): Map<String, FileDigest> =
        sortedMapOf<String, FileDigest>().also { visitInventory(root, it, root) }

    private fun visitInventory(root: File, output: SortedMap<String, FileDigest>, entry: File) {
        val relative = entry.relativeTo(root).invariantSeparatorsPath.ifEmpty { "." }
        when {
            entry.isDirectory -> {
                output[relative] = FileDigest(true, 0, 0)
                entry.listFiles()?.sortedBy(File::getName)?.forEach { visitInventory(root, output, it) }
                    ?: error("Could not enumerate $relative")
            }
            entry.isFile -> output[relative] = FileDigest(false, entry.length(), entry.xxh3())
            else -> error("Unsupported application-data entry: $relative")
        }
    }

    /**
     * Each file is synced after copying, and each directory after its children, so the tree is on
     * disk before it is verified and renamed.
     */
    private fun copyTree(source: File, target: File) {
        if (source.isDirectory) {
            if (!target.mkdir() && !target.isDirectory) throw IllegalArgumentException("Could not create migration directory")
            source.listFiles()?.sortedBy(File::getName)?.forEach { copyTree(it, File(target, it.name)) }
                ?: error("Could not enumerate migration source")
            directorySync.sync(target.toPath())
        } else FileInputStream(source).use { input -> FileOutputStream(target).use { output ->
            input.copyTo(output, COPY_BUFFER_BYTES); output.fd.sync()
        } }
    }

    /**
     * Deletes depth first; a missing path is a no-op and any failed delete throws.
     */
    private fun deleteTree(root: File) {
        if (!root.exists()) return
        if (root.isDirectory) root.listFiles()?.forEach(::deleteTree)
        if (!root.delete()) throw IllegalArgumentException("Could not remove migration path")
    }

    /**
     * Streams the file in COPY_BUFFER_BYTES chunks into the digest, which is closed after its
     * value is read.
     */
    private fun File.xxh3(): Long {
        val buffer = ByteArray(COPY_BUFFER_BYTES)
        return NativeXxh3Factory.create().use { digest -> inputStream().use { input ->
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }; digest.digest() }
    }

    private companion object {
        /**
         * Shared by the HU and SD roots and by the derived .riff-data-v1.migrating,
         * .riff-data-v1.replaced and reset quarantine names.
         */
        const val ROOT_DIRECTORY = "riff-data-v1"
        const val KEY_LOCATION = "location"; const val KEY_VOLUME_ID = "portable_volume_id"; const val KEY_VOLUME_LABEL = "portable_volume_label"
        const val KEY_APPLICATION_MODE = "application_mode"
        const val KEY_INTERNAL_RESET = "confirmed_internal_reset"
        const val KEY_PHASE = "migration_phase"; const val KEY_SOURCE = "migration_source"
        const val KEY_TARGET = "migration_target"; const val KEY_REPLACED = "migration_replaced"
        const val KEY_TARGET_EXISTED = "migration_target_existed"; const val KEY_TARGET_LOCATION = "migration_target_location"; const val KEY_TARGET_VOLUME_ID = "migration_target_volume_id"
        /**
         * A move runs COPYING, then PUBLISHING, then SWITCHED, and is then cleared back to IDLE.
         */
        const val PHASE_IDLE = "IDLE"; const val PHASE_COPYING = "COPYING"; const val PHASE_PUBLISHING = "PUBLISHING"; const val PHASE_SWITCHED = "SWITCHED"
        /**
         * 1 shl 20 is 1,048,576 bytes, used both for copying and for hashing.
         */
        const val COPY_BUFFER_BYTES = 1 shl 20
        const val INTERNAL_DISPLAY_NAME = "Internal storage"
        const val EXTERNAL_DISPLAY_NAME = "External storage"
    }
}
