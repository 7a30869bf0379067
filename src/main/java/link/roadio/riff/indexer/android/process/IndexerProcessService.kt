/*
 * Hosts the Cuetree indexer in the :indexer process. Startup opens the selected storage root, then
 * wires a catalog and binder whose callbacks lead back into this service's pipeline, rebuild,
 * media-folder-grant and storage-migration methods. One worker thread runs startup, merged
 * pipeline passes and fence tasks in order. workerGate guards the scheduling flags and fences, and
 * rootGate guards each swap of store, root and pipeline. Running work is cancelled by raising
 * cancellationRevision, which every CancellationSignal checks against the revision it captured.
 * Two quiesce flags, each with a fence future on the worker, hold back new runs during a grant
 * change or a storage move.
 */
package link.roadio.riff.indexer.android.process

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.UriPermission
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.Flags
import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.android.cuetree.AndroidCuetreePipeline
import link.roadio.riff.indexer.android.cuetree.AndroidCuetreeStore
import link.roadio.riff.indexer.android.cuetree.AndroidScanAcquisitionGuard
import link.roadio.riff.indexer.android.ipc.AndroidIndexerArtifactBinder
import link.roadio.riff.indexer.android.ipc.AndroidIndexerArtifactCatalog
import link.roadio.riff.indexer.android.ipc.ReliableCommands
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.ipc.IndexerArtifactKind
import link.roadio.riff.storage.root.ApplicationDataLocation
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.userstate.android.IndexerUserState

/** Runs the Cuetree indexer inside the app's :indexer process. */
public class IndexerProcessService : Service() {
    /**
     * The single thread runs tasks in submission order, so a fence future submitted here completes
     * only after all earlier tasks have finished.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val workerGate = Any()
    private val rootGate = Any()
    private val stopped = AtomicBoolean()
    private val migrationQuiesced = AtomicBoolean()
    private val safGrantQuiesced = AtomicBoolean()
    /**
     * True from the moment a runPipeline task is queued until its finally block runs; it keeps a
     * second worker task from being queued.
     */
    private val pipelineScheduled = AtomicBoolean()
    /**
     * Set by requestPipeline and consumed by the runPipeline loop, so any number of requests made
     * during one pass lead to just one more pass.
     */
    private val rerunRequested = AtomicBoolean()
    /**
     * A signal is cancelled once this differs from the revision it captured, so incrementing it
     * cancels every pass that is running without stopping the thread.
     */
    private val cancellationRevision = AtomicInteger()
    /**
     * OR of DatabaseRebuild masks still to apply; zero means no rebuild is pending. runPipeline
     * takes the whole value at once with getAndSet(0).
     */
    private val pendingRebuild = AtomicInteger()
    /**
     * Written under rootGate but read under workerGate, so volatile makes each new value visible
     * across the two locks.
     */
    @Volatile private var rootConfigured = false
    private var migrationFence: Future<*>? = null
    private var safGrantFence: Future<*>? = null
    private lateinit var dataStorage: ApplicationDataStorage
    private lateinit var pipeline: AndroidCuetreePipeline
    private lateinit var binder: AndroidIndexerArtifactBinder
    private var cuetreeStore: AndroidCuetreeStore? = null
    private lateinit var indexerRoot: File
    @Volatile private var catalogAdmissionMillis: Long? = null

    override fun onCreate() {
        super.onCreate()
        check(Application.getProcessName().endsWith(":indexer")) {
            "IndexerProcessService must run in the :indexer process"
        }
        dataStorage = ApplicationDataStorage(this)
        // When preparation returns false or throws, the service stops before binder is built, and
        // onBind then returns null.
        if (runCatching { dataStorage.prepareForStartup() }.getOrDefault(false).not()) {
            Log.i(LOG_TAG, "startup_waiting_for_selected_storage")
            stopSelf()
            return
        }
        // Lookups take rootGate, so they wait out a store swap. They return null during a
        // migration quiesce, before a root is configured, or for any volume ID other than
        // "cuetree".
        val catalog = AndroidIndexerArtifactCatalog { kind, volumeId ->
            synchronized(rootGate) {
                if (!migrationQuiesced.get() && rootConfigured && volumeId == "cuetree") {
                    cuetreeStore?.currentArtifact(kind)
                } else {
                    null
                }
            }
        }
        // Each lambda passes a binder-side request to the matching method here, so remote calls go
        // through the same gates and flags as local ones.
        binder = AndroidIndexerArtifactBinder(
            catalog,
            { fields, payload -> IndexerUserState.submit(applicationContext, fields, payload) },
            { requestPipeline() },
            { beginSafGrantQuiescence() },
            { fullPipeline -> resumeAfterSafGrantChange(fullPipeline) },
            { mode -> requestRebuild(mode) },
            { quiesceForStorageMigration() },
            { location, volume, fullPipeline ->
                activateStorageRootAfterMigration(location, volume, fullPipeline)
            },
        )
        IndexerUserState.onSaved = { fields -> binder.requestReliable(ReliableCommands.USER_SAVED, fields) }
        IndexerUserState.observePublicationProblem(binder::publishUserStateProblem)
        executor.execute {
            runCatching {
                // Waits up to 35 seconds. A timeout or a configuration error goes to onFailure,
                // and no pipeline is requested.
                IndexerUserState.prepare(applicationContext).get(35, TimeUnit.SECONDS)
                configureOrPlanRebuild(dataStorage.selection())
            }.onSuccess {
                // The descriptor is closed at once, and only the metadata is announced, so clients
                // learn that an index from an earlier run is available.
                cuetreeStore?.takeIf { rootConfigured }?.currentArtifact(IndexerArtifactKind.CUMD)?.also { artifact ->
                    artifact.descriptor.close()
                    binder.notifyArtifactAvailable(artifact.metadata)
                }
                // A pipeline is requested only when some persisted URI grant allows reading.
                if (contentResolver.persistedUriPermissions.any(UriPermission::isReadPermission)) requestPipeline()
            }.onFailure {
                // Tells apart a failure with the chosen root still present from the case where
                // storage itself is missing.
                val status = if (::indexerRoot.isInitialized && dataStorage.selectedRootAvailable()) {
                    "Music library update stopped after an error"
                } else {
                    "Selected application data storage is unavailable"
                }
                binder.publishStatus(status)
                Log.w(LOG_TAG, "selected_storage_unavailable type=${it.javaClass.simpleName}", it)
            }
        }
    }

    /**
     * A store that needs recreation becomes a pending AU_IA rebuild instead of a startup failure,
     * as long as the root is still present. rootConfigured stays false, yet requestPipeline still
     * proceeds because pendingRebuild is nonzero.
     */
    private fun configureOrPlanRebuild(selection: ApplicationDataSelection) {
        try {
            configureRoot(selection)
        } catch (error: Exception) {
            if (libraryRequiresRecreation(error) && dataStorage.selectedRootAvailable()) {
                pendingRebuild.getAndUpdate { it or DatabaseRebuild.AU_IA.mask }
                Log.i(LOG_TAG, "automatic_library_rebuild reason=${error.javaClass.simpleName}")
            } else {
                throw error
            }
        }
    }

    private fun configureRoot(selection: ApplicationDataSelection) {
        synchronized(rootGate) {
            // Cleared first so requestPipeline, which does not take rootGate, treats the root as
            // unconfigured while the store is replaced.
            rootConfigured = false
            cuetreeStore?.close()
            cuetreeStore = null
            indexerRoot = File(dataStorage.rootFor(selection), "indexer")
            val admissionStartedAt = SystemClock.elapsedRealtime()
            val store = AndroidCuetreeStore(File(indexerRoot, "cuetree"), applicationContext)
            // Assigned before the compatibility check, so an incompatible store still stays in
            // cuetreeStore and is closed by a later reset, reconfiguration or onDestroy.
            cuetreeStore = store
            if (!store.metadataCompatible()) throw IncompatibleLibraryException()
            // Covers only opening the store and the compatibility check. It stays at its previous
            // value, or null, when the check throws.
            catalogAdmissionMillis = SystemClock.elapsedRealtime() - admissionStartedAt
            Log.i(LOG_TAG, "catalog_admission_ms=$catalogAdmissionMillis")
            store.publicationListener = binder::notifyArtifactAvailable
            pipeline = AndroidCuetreePipeline(
                applicationContext,
                store,
                binder::publishStatus,
                safListingIssues = binder::publishSafListingIssues,
                acquisitionGuard = AndroidScanAcquisitionGuard(binder),
            )
            // Set last, so true means store, listener and pipeline are all in place.
            rootConfigured = true
        }
    }

    /**
     * Returns null when onCreate stopped early or storage preparation now fails.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (::binder.isInitialized &&
            runCatching { dataStorage.prepareForStartup() }.getOrDefault(false)) {
            binder
        } else {
            null
        }

    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>) {
        writer.println("catalog_admission_ms=${catalogAdmissionMillis}")
    }

    override fun onDestroy() {
        // Flags and revision change before anything is closed. Running and queued work then sees
        // cancellation, and shutdownNow's interrupt is also checked by the signal.
        stopped.set(true)
        migrationQuiesced.set(true)
        safGrantQuiesced.set(true)
        cancellationRevision.incrementAndGet()
        if (::binder.isInitialized) {
            binder.publishStatus("")
            binder.close()
        }
        IndexerUserState.observePublicationProblem(null)
        IndexerUserState.onSaved = null
        IndexerUserState.drainAsync()
        executor.shutdownNow()
        // Closed under rootGate so a catalog lookup is never left holding a store that is
        // mid-close.
        synchronized(rootGate) { cuetreeStore?.close() }
        super.onDestroy()
    }

    /**
     * Requests are dropped while stopped or quiesced, or when there is neither a configured root
     * nor a pending rebuild. Example: three calls during a running pass set rerunRequested three
     * times but queue nothing, and the loop then makes one more pass.
     */
    internal fun requestPipeline() {
        synchronized(workerGate) {
            if (
                stopped.get() ||
                migrationQuiesced.get() ||
                safGrantQuiesced.get() ||
                (!rootConfigured && pendingRebuild.get() == 0)
            ) return
            rerunRequested.set(true)
            if (!pipelineScheduled.compareAndSet(false, true)) return
            executor.execute { runPipeline() }
        }
    }

    private fun runPipeline() {
        try {
            while (true) {
                // Under workerGate the loop leaves when stopped or quiesced or when no rerun was
                // asked for. Otherwise it takes the current revision and drains the pending
                // rebuild mask.
                val (revision, requestedRebuild) = synchronized(workerGate) {
                    if (
                        stopped.get() ||
                        migrationQuiesced.get() ||
                        safGrantQuiesced.get() ||
                        !rerunRequested.getAndSet(false)
                    ) return
                    // Taking the revision together with the drained mask means a later
                    // requestRebuild, which raises the revision, cancels this pass while its own
                    // mask waits for the next one.
                    cancellationRevision.get() to pendingRebuild.getAndSet(0)
                        .takeIf { it != 0 }
                        ?.let { DatabaseRebuild.fromMask(it) }
                }
                // Cleared only after resetDatabase returns, so a cancellation or failure during the
                // reset puts its mask back.
                var rebuild = requestedRebuild
                val signal = cancellationFor(revision)
                try {
                    // Fails at once when the revision has already moved since the snapshot was
                    // taken.
                    signal.ensureAvailable()
                    rebuild?.let(::resetDatabase)
                    rebuild = null
                    pipeline.run(signal)
                    binder.publishStatus("")
                } catch (error: Exception) {
                    // A cancelled pass goes back to the top, where the flags and rerunRequested
                    // decide whether it runs again. Any other error publishes a status, and the
                    // loop then ends unless another request has arrived.
                    // Keep an unfinished rebuild pending for the next run.
                    rebuild?.let { pending ->
                        pendingRebuild.getAndUpdate { pending.mask or it }
                    }
                    if (signal.cancelled) {
                        if (safGrantQuiesced.get()) {
                            Log.i(LOG_TAG, "saf_grant_scan_cancelled")
                        }
                        continue
                    }
                    binder.publishStatus("Music library update stopped after an error")
                    Log.e(LOG_TAG, "indexer_pipeline_failed type=${error.javaClass.simpleName}", error)
                }
            }
        } finally {
            // If the loop was left with rerunRequested still set, for example by an exception
            // escaping the inner catch, this queues a new task. requestPipeline's own guards drop
            // it while stopped or quiesced.
            synchronized(workerGate) {
                pipelineScheduled.set(false)
                if (rerunRequested.get()) requestPipeline()
            }
        }
    }

    internal fun requestRebuild(mode: Int) {
        synchronized(workerGate) {
            // These checks throw to the binder caller instead of queueing a rebuild that cannot
            // run.
            check(!migrationQuiesced.get()) { "Indexer is quiesced for storage migration" }
            check(!safGrantQuiesced.get()) { "Indexer is quiesced for media-folder change" }
            check(::indexerRoot.isInitialized && dataStorage.selectedRootAvailable()) {
                "Selected application data storage is unavailable"
            }
            val rebuild = DatabaseRebuild.fromMask(mode)
            // AU is refused while no root is configured, since it works on the existing store.
            check(rootConfigured || rebuild != DatabaseRebuild.AU) {
                "The unavailable Cuetree index requires an IA rebuild"
            }
            pendingRebuild.getAndUpdate { it or rebuild.mask }
            // Cancels any running pass so the loop soon reaches a fresh snapshot that drains the
            // new mask.
            cancellationRevision.incrementAndGet()
            binder.publishStatus("Preparing the selected library rebuild…")
            requestPipeline()
        }
    }

    /**
     * Returns null when there is nothing to quiesce. The first call drops the pending rerun,
     * cancels the running pass and queues a fence, and repeat calls return that same fence until
     * resume.
     */
    internal fun beginSafGrantQuiescence(): Future<*>? {
        synchronized(workerGate) {
            if (
                stopped.get() ||
                migrationQuiesced.get() ||
                (!rootConfigured && pendingRebuild.get() == 0 && !pipelineScheduled.get())
            ) return null
            if (safGrantQuiesced.compareAndSet(false, true)) {
                rerunRequested.set(false)
                cancellationRevision.incrementAndGet()
                safGrantFence = executor.submit {
                    Log.i(LOG_TAG, "saf_grant_quiesced")
                }
            }
            return safGrantFence
        }
    }

    /**
     * Succeeds only when a grant quiesce is active. Because the rerun was dropped on entry, no
     * pass starts again unless requestFullPipeline is true.
     */
    internal fun resumeAfterSafGrantChange(requestFullPipeline: Boolean): Boolean {
        synchronized(workerGate) {
            if (
                stopped.get() ||
                migrationQuiesced.get() ||
                !safGrantQuiesced.compareAndSet(true, false)
            ) return false
            safGrantFence = null
            if (requestFullPipeline) requestPipeline()
        }
        return true
    }

    /**
     * Refused while stopped or while a grant quiesce is active. It records whether work was
     * pending, so an aborted quiesce can restart it.
     */
    internal fun quiesceForStorageMigration(): Boolean {
        val (hadScheduledWork, fence) = synchronized(workerGate) {
            if (stopped.get() || safGrantQuiesced.get()) return false
            val scheduledWork =
                pipelineScheduled.get() || rerunRequested.get() || pendingRebuild.get() != 0
            if (migrationQuiesced.compareAndSet(false, true)) {
                rerunRequested.set(false)
                cancellationRevision.incrementAndGet()
                migrationFence = executor.submit { }
            }
            // The elvis return leaves the whole method with false when there is no fence.
            scheduledWork to (migrationFence ?: return false)
        }
        binder.publishStatus("")
        return runCatching {
            // Wait for any in-flight root access to finish.
            synchronized(rootGate) {}
            // Both the user-state fence and the worker fence must succeed within the timeout
            // before storage may move.
            check(IndexerUserState.fence())
            fence.get(MIGRATION_QUIESCE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Makes sure the worker finally block has run too, and not only the fence task.
            check(!pipelineScheduled.get()) { "Indexer worker did not become idle" }
            true
        }.onFailure { error ->
            IndexerUserState.resumeAfterAbortedMove()
            synchronized(workerGate) {
                // The identity check undoes only the quiesce this call started, not one that
                // replaced it.
                if (!stopped.get() && migrationFence === fence) {
                    migrationFence = null
                    migrationQuiesced.set(false)
                    if (hadScheduledWork) requestPipeline()
                }
            }
            Log.e(LOG_TAG, "storage_migration_quiesce_failed", error)
        }.getOrDefault(false)
    }

    internal fun activateStorageRootAfterMigration(
        location: String,
        portableVolumeId: String,
        requestFullPipeline: Boolean,
    ): Boolean {
        // Activation needs the migration quiesce still held and an idle worker. An unknown
        // location name makes valueOf throw, which returns false.
        if (!migrationQuiesced.get() || stopped.get() || pipelineScheduled.get()) return false
        return runCatching {
            val storageLocation = ApplicationDataLocation.valueOf(location)
            val selection = ApplicationDataSelection(
                storageLocation,
                portableVolumeId.takeIf { storageLocation == ApplicationDataLocation.SD },
            )
            require(storageLocation != ApplicationDataLocation.SD || portableVolumeId.isNotBlank()) {
                "SD storage activation requires a portable volume ID"
            }
            IndexerUserState.activate()
            // May leave the root unconfigured with AU_IA pending; since pendingRebuild is nonzero,
            // a later pipeline run applies that rebuild.
            configureOrPlanRebuild(selection)
            synchronized(workerGate) {
                check(!pipelineScheduled.get()) {
                    "Indexer worker resumed during root activation"
                }
                migrationFence = null
                migrationQuiesced.set(false)
            }
            binder.publishStatus("")
            // Even without a full-pipeline request, a planned rebuild runs when a read grant
            // exists.
            if (requestFullPipeline) {
                requestPipeline()
            } else if (
                pendingRebuild.get() != 0 &&
                contentResolver.persistedUriPermissions.any(UriPermission::isReadPermission)
            ) {
                requestPipeline()
            }
            true
        }.onFailure { error ->
            Log.e(LOG_TAG, "storage_root_activation_failed", error)
        }.getOrDefault(false)
    }

    /**
     * cancelled is computed on each read, so it can turn true partway through a pass: on stop, on
     * interrupt from shutdownNow, or when the revision moves.
     */
    private fun cancellationFor(revision: Int): CancellationSignal =
        object : CancellationSignal {
            override val cancelled: Boolean
                get() = stopped.get() ||
                    Thread.currentThread().isInterrupted ||
                    cancellationRevision.get() != revision

            override fun ensureAvailable() {
                check(!cancelled) { "Indexer process work was cancelled" }
            }
        }

    private fun resetDatabase(rebuild: DatabaseRebuild) {
        val fields = if (rebuild == DatabaseRebuild.AU) listOf("L2") else emptyList()
        // Waits without a timeout for reliable request 303 to answer exactly ["OK"]; any other
        // answer throws before any data is deleted.
        val result = binder.requestReliable(ReliableCommands.CLEAR_SCAN, fields).get()
        try {
            check(result.fields == listOf("OK")) { "Player attempt journal did not acknowledge rebuild" }
        } finally {
            result.close()
        }
        synchronized(rootGate) {
            check(dataStorage.selectedRootAvailable()) {
                "Selected application data storage is unavailable"
            }
            // While files are removed, catalog lookups return null and requestPipeline treats the
            // root as unconfigured.
            rootConfigured = false
            binder.publishStatus("Clearing selected library data…")
            val cuetreeRoot = File(indexerRoot, "cuetree")
            cuetreeStore?.rememberGenerations()
            cuetreeStore?.close()
            cuetreeStore = null
            // AU clears analysis except LAST_GENERATION. IA clears the cuetree root except
            // analysis and LAST_GENERATION. AU_IA does both, so only LAST_GENERATION files remain.
            if (rebuild == DatabaseRebuild.AU || rebuild == DatabaseRebuild.AU_IA) {
                File(cuetreeRoot, "analysis").listFiles()
                    .orEmpty()
                    .filterNot { it.name == "LAST_GENERATION" }
                    .forEach { it.deleteTree() }
            }
            if (rebuild == DatabaseRebuild.IA || rebuild == DatabaseRebuild.AU_IA) {
                cuetreeRoot.listFiles()
                    .orEmpty()
                    .filterNot { it.name == "analysis" || it.name == "LAST_GENERATION" }
                    .forEach { it.deleteTree() }
            }
            val nextStore = AndroidCuetreeStore(cuetreeRoot, applicationContext)
            cuetreeStore = nextStore
            nextStore.publicationListener = binder::notifyArtifactAvailable
            // Only AU rewrites the kept snapshot. It publishes with the next generation only when
            // clearing the flag changed some node, using a new Cancellation that is not tied to
            // cancellationRevision.
            if (rebuild == DatabaseRebuild.AU) {
                nextStore.read()?.let { snapshot ->
                    // Clear identity flag 0x400 on media nodes.
                    val redoneNodes = snapshot.nodes.map { node ->
                        if (node.kind == NodeKind.MEDIA &&
                            (node.identityFlags and Flags.FAILEDL2) != 0) {
                            node.copy(
                                identityFlags = node.identityFlags and Flags.FAILEDL2.inv(),
                            )
                        } else {
                            node
                        }
                    }
                    val redone = snapshot.copy(nodes = redoneNodes)
                    if (!redone.hasSameContentAs(snapshot)) {
                        nextStore.publish(
                            redone.copy(generation = nextStore.nextLibraryGeneration()),
                            Cancellation(),
                        )
                    }
                }
            }
            // A new pipeline is bound to the new store, so no pass reaches the closed one.
            pipeline = AndroidCuetreePipeline(
                applicationContext,
                nextStore,
                binder::publishStatus,
                safListingIssues = binder::publishSafListingIssues,
                acquisitionGuard = AndroidScanAcquisitionGuard(binder),
            )
            rootConfigured = true
        }
    }

    /**
     * Checking with NOFOLLOW_LINKS deletes a link to a directory as the link itself, without
     * descending into its target.
     */
    private fun File.deleteTree() {
        val path = toPath()
        if (Files.isDirectory(
                path,
                LinkOption.NOFOLLOW_LINKS,
            )) {
            listFiles().orEmpty().forEach { it.deleteTree() }
        }
        Files.deleteIfExists(path)
    }

    companion object {
        private const val LOG_TAG = "RiffIndexer"
        /**
         * Bounds how long a migration quiesce waits for the worker fence.
         */
        private const val MIGRATION_QUIESCE_TIMEOUT_SECONDS = 30L
    }
}
