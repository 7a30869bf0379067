/*
 * Keeps the player's copy of the music library in step with a separate indexer service that it
 * reaches through an Android bound service. Binding opens a reliable packet channel, and indexer
 * pushes arrive through applyReliable or the binder callback. These pushes call requestReload.
 * That fetches four cuetree descriptors on ipcExecutor, then validates, memory-maps and checksums
 * them on executor into a PreparedCohort. The accepted cohort's browser models and optional
 * analysis are built on their own executors and merged in publishModels, which caches the result
 * and broadcasts it to observers whose audiobook overrides match. Shared state is guarded by
 * locking on the repository, by atomics and by volatiles, and the paired reload flags let only one
 * reload cycle run at a time.
 */
package link.roadio.riff.player.library

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.FlatCatalogs
import link.roadio.riff.StartupTrace
import link.roadio.riff.indexer.android.cuetree.AndroidCuetreeGenres
import link.roadio.riff.indexer.android.ipc.ArtifactReply
import link.roadio.riff.indexer.android.ipc.ReliableAndroidPeer
import link.roadio.riff.indexer.android.ipc.ReliableCommands
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.analysis.CuetreeAnalysisCodec
import link.roadio.riff.indexer.core.ipc.INDEXER_STATUS_MAX_CHARS
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket
import link.roadio.riff.indexer.core.ipc.reliable.ReliableResult
import link.roadio.riff.indexer.core.ipc.reliable.ScanAttemptJournal
import link.roadio.riff.indexer.core.ipc.reliable.ScanJournalProtocol
import link.roadio.riff.indexer.storage.flatbuffers.ReadOnlyByteBuffer
import link.roadio.riff.ipc.indexer.IIndexerArtifactService
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle
import link.roadio.riff.ipc.player.IPlayerArtifactCallback
import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.storage.saf.SourceRootAccess
import link.roadio.riff.userstate.android.RuntimeIds
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide singleton created through get. The private constructor keeps every caller on one
 * binding, one reliable channel and one set of caches.
 */
class PlayerLibraryRepository private constructor(
    private val context: Context,
    private val excludedGenreIds: Set<Long>,
) {
    /**
     * Main serial executor. Reload completion, cohort acceptance, publication, SAF notices and the
     * migration reset all run here, so those steps never interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Runs browser tree builds. Their results are handed back to executor before they are
     * published.
     */
    private val browserExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs the optional analysis loads, which are also published back on executor.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs blocking reliable requests, such as descriptor fetches and rebuild draining, so that
     * neither executor nor the main thread waits on the indexer.
     */
    private val ipcExecutor = Executors.newSingleThreadExecutor()
    /**
     * Built once on first use under a lock. Any failure while reading the display map leaves an
     * empty map instead of an exception.
     */
    private val aiGenreDisplay by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        runCatching { AndroidCuetreeGenres.displayMap(context) }.getOrDefault(emptyMap())
    }
    /**
     * Insertion-ordered and guarded by the repository lock. Callers iterate only over copies from
     * observersSnapshot, so observer callbacks run outside the lock.
     */
    private val observers = linkedSetOf<PlayerLibraryObserver>()
    /**
     * True while a reload cycle owns the pipeline. Together with reloadRequested it collapses
     * bursts of reload requests into at most one follow-up cycle.
     */
    private val reloadPending = AtomicBoolean()
    private val reloadRequested = AtomicBoolean()
    /**
     * Bitmask of requested rebuild modes, OR-ed together until drainPendingRebuild sends them.
     */
    private val pendingRebuild = AtomicInteger()
    /**
     * Counts consecutive reads where the cohort members disagree. After three retries the
     * repository gives up and reports the change.
     */
    private val cohortRetries = AtomicInteger()
    /**
     * Incremented when storage migration is accepted. A reload that captured an older value
     * discards its descriptors when it completes.
     */
    private val rootRevision = AtomicLong()
    /**
     * Handed into every new PreparedCohort. A storage migration replaces it with an empty
     * instance.
     */
    @Volatile private var retainedAnalysis = RetainedCuetreeAnalysis()
    private val sourceRoots = SourceRootAccess(context.contentResolver)
    /**
     * Latest projection wanted by an observer, always stored as a stable copy.
     */
    @Volatile private var requestedProjection = PlayerLibraryProjection()
    /**
     * Main-thread handler that posts the delayed rebind.
     */
    private val bindHandler = Handler(Looper.getMainLooper())
    /**
     * Identifies this player instance to the indexer. It is used to open the channel, to name the
     * peer session and as part of long-command correlation ids.
     */
    private val playerEpoch = RuntimeIds.epoch("player-reliable-epoch")
    /**
     * Timestamps scan attempts with elapsedRealtimeNanos. scanProtocol gets the first look at
     * every incoming packet in applyReliable.
     */
    private val scanJournal = ScanAttemptJournal(SystemClock::elapsedRealtimeNanos)
    private val scanProtocol = ScanJournalProtocol(scanJournal)
    /**
     * Futures for long commands, keyed by correlation id. Packet 203 completes them; a connection
     * change fails them all.
     */
    private val longResults = ConcurrentHashMap<String, CompletableFuture<Boolean>>()
    private val longCommandOrdinal = AtomicLong()
    /**
     * Every incoming reliable packet is dispatched to applyReliable, and its returned result
     * becomes the reply.
     */
    private val reliablePeer = ReliableAndroidPeer { packet -> applyReliable(packet) }
    private val safListingNotice = SafListingNoticeSession()
    /**
     * Both loading and bound are guarded by the repository lock.
     */
    private var loading = false
    private var bound = false
    /**
     * Non-null only from onServiceConnected until the connection is lost or ends terminally.
     */
    @Volatile internal var service: IIndexerArtifactService? = null
    /**
     * Most recently accepted cohort. The loaders compare against it by identity to drop results
     * for superseded cohorts.
     */
    @Volatile private var acceptedCohort: PreparedCohort? = null
    /**
     * Epoch returned by openReliableChannel. A different value on reconnect means a new indexer
     * instance.
     */
    @Volatile private var indexerEpoch: String? = null
    @Volatile private var userSaved: ((List<String>) -> Unit)? = null
    @Volatile private var userConnected: (() -> Unit)? = null
    /**
     * Last models that were broadcast. Newly attached observers and activateProjection are served
     * from here.
     */
    @Volatile private var cachedModels: PlayerLibraryModels? = null
    /**
     * The only connection whose callbacks are honoured. Callbacks from older connections are
     * ignored.
     */
    private var activeConnection: ServiceConnection? = null

    /**
     * Builds the browser tree on browserExecutor. If the cohort's retained analysis already holds
     * a snapshot, it is merged in right away, so the first publication can already carry analysis.
     * Results are published on executor only while the cohort is still acceptedCohort.
     */
    private val browserLoader by lazy {
        LatestSnapshotLoader<PreparedCohort, PlayerLibraryModels>(
            worker = browserExecutor,
            receiver = executor,
            load = { cohort ->
                val models = CuetreeBrowserTree.build(
                    cohort.snapshot,
                    cohort.catalog.projection,
                    excludedGenreIds,
                    cohort = cohort.catalog,
                )
                cohort.retainedAnalysis.snapshot
                    ?.let { analysis -> models.withAnalysis(projectAnalysis(cohort, analysis)) }
                    ?: models
            },
            isCurrent = { cohort -> cohort === acceptedCohort },
            receive = { cohort, result ->
                result.onSuccess { models ->
                    cohort.models = models
                    // Storing the models on the cohort lets a later prepareBrowser for the same
                    // cohort republish them without a rebuild.
                    publishModels(cohort)
                }.onFailure {
                    Log.w(TAG, "Browser projection failed", it)
                    // Only the exception class reaches observers; the full error goes to the log.
                    notifyUnavailable("Library browser unavailable: ${it.javaClass.simpleName}")
                }
            },
        )
    }

    /**
     * Runs loadAnalysis on analysisExecutor. Failures are only logged, so the library stays usable
     * without analysis.
     */
    private val analysisLoader by lazy {
        LatestSnapshotLoader<PreparedCohort, PlayerAnalysisFeatures>(
            worker = analysisExecutor,
            receiver = executor,
            load = ::loadAnalysis,
            isCurrent = { cohort -> cohort === acceptedCohort },
            receive = { cohort, result ->
                result.onSuccess { features ->
                    cohort.analysis = features
                    // Does nothing until browser models exist. Once they do, these features are
                    // merged into them.
                    publishModels(cohort)
                }.onFailure {
                    Log.w(TAG, "Optional MDRG reload failed", it)
                }
            },
        )
    }
    /**
     * Rebinds only while an observer or a user-state client still wants the service.
     */
    private val rebind = Runnable {
        val shouldBind = synchronized(this) { observers.isNotEmpty() || userConnected != null }
        if (shouldBind) bindOnce()
    }

    /**
     * Binder stub for the indexer. Reliable packets and acks go to reliablePeer, and applyReliable
     * also calls the other methods locally after decoding packets.
     */
    private val callback = object : IPlayerArtifactCallback.Stub() {
        override fun receiveReliablePacket(
            session: String,
            seq: Long,
            type: Int,
            fields: Array<String>?,
        ) = reliablePeer.receivePacket(session, seq, type, fields)

        override fun receiveReliableAck(
            session: String,
            seq: Long,
            fields: Array<String>?,
            attachment: IndexerArtifactHandle?,
        ) = reliablePeer.receiveAck(session, seq, fields, attachment)

        override fun onIndexerArtifactAvailable(
            artifactKind: String,
            volumeId: String,
            generation: Long,
        ) {
            // Only the cuetree volume matters here. The four cuetree kinds trigger a full reload,
            // MDRG refreshes only the analysis, and any other kind is ignored.
            if (volumeId != CUETREE_VOLUME_ID) return
            if (artifactKind in CUETREE_KINDS) requestReload()
            else if (artifactKind == "MDRG") requestAnalysisReload()
        }

        override fun onIndexerStatusChanged(status: String) {
            // Status text is cut to 120 characters before it reaches observers.
            observersSnapshot().forEach { it.onIndexerStatus(status.take(INDEXER_STATUS_MAX_CHARS)) }
        }

        override fun onSafListingIssueDetected(
            activeRootCount: Int,
            activeFolderLabels: Array<out String>?,
            unverifiedRootCount: Int,
            unverifiedFolderLabels: Array<out String>?,
        ) {
            // Posted to executor so that notice updates are ordered with the rest of the
            // repository's work.
            execute {
                // When both counts are zero or negative, a null notice is reported.
                val notice = if (activeRootCount <= 0 && unverifiedRootCount <= 0) {
                    null
                } else {
                    // At most eight folder labels of each kind are kept.
                    SafListingNotice(
                        activeRootCount,
                        activeFolderLabels.orEmpty().take(8),
                        unverifiedRootCount,
                        unverifiedFolderLabels.orEmpty().take(8),
                    )
                }
                // Locks the repository explicitly, because inside the stub this refers to the
                // callback object.
                synchronized(this@PlayerLibraryRepository) { safListingNotice.report(notice) }
                notifySafListingBug()
            }
        }
    }

    fun isBound(): Boolean = synchronized(this) { bound }

    /**
     * Registers the user-state callbacks and binds. If a service is already connected, connected
     * runs at once, because onServiceConnected will not fire again for the existing binding.
     */
    fun attachUserState(saved: (List<String>) -> Unit, connected: () -> Unit) {
        userSaved = saved
        userConnected = connected
        bindOnce()
        if (service != null) connected()
    }

    /**
     * Clears the callbacks only when the same saved lambda is passed, so a stale detach cannot
     * remove a newer client.
     */
    fun detachUserState(saved: (List<String>) -> Unit) {
        if (userSaved === saved) {
            userSaved = null
            userConnected = null
        }
    }

    /**
     * Stages the descriptor, then sends reliable request 108 with the same fields and returns the
     * reply fields. fields.first() throws on an empty list, and toLong throws on non-numeric text.
     * An ERROR reply or a missing service surfaces as IOException.
     */
    @Throws(RemoteException::class, IOException::class)
    fun sendUserState(fields: List<String>, descriptor: ParcelFileDescriptor): List<String> {
        val service = service ?: throw IOException("Indexer is unavailable")
        service.stageUserStatePayload(fields.first().toLong(), descriptor)
        return reliableResult(ReliableCommands.USER_STATE, fields).use { it.fields.toList() }
    }

    /**
     * Fails every waiting long command and empties the map. This runs on an epoch change, on
     * disconnect and on terminal binding.
     */
    private fun failPendingLongCommands() {
        longResults.values.forEach {
            it.completeExceptionally(IOException("Indexer connection changed"))
        }
        longResults.clear()
    }

    /**
     * Blocks until the reply arrives. A reply starting with ERROR is closed and turned into an
     * IOException: for example, ERROR, busy, 3 gives "Indexer command failed: busy,3".
     */
    private fun reliableResult(type: Int, fields: List<String> = emptyList()): ReliableResult =
        reliablePeer.request(type, fields).get().also { result ->
            if (result.fields.firstOrNull() == "ERROR") {
                result.close()
                throw IOException("Indexer command failed: ${result.fields.drop(1).joinToString(",")}")
            }
        }

    /**
     * The reply must have exactly one field that is strictly "true" or "false"; anything else
     * throws.
     */
    private fun reliableBoolean(type: Int, fields: List<String> = emptyList()): Boolean =
        reliableResult(type, fields).fields.single().toBooleanStrict()

    /**
     * Blocks until the final outcome arrives through packet 203, or until the future fails.
     */
    private fun reliableLongBoolean(type: Int, fields: List<String> = emptyList()): Boolean =
        requestReliableLongBoolean(type, fields).get()

    /**
     * Two-phase command. The correlation id is built from the epoch, the type, a rising ordinal
     * and the fields. The future is registered before the request is sent, so even an early 203
     * finds it. The ack only confirms acceptance, and the boolean arrives later.
     */
    private fun requestReliableLongBoolean(
        type: Int,
        fields: List<String> = emptyList(),
    ): CompletableFuture<Boolean> {
        val corrid = RuntimeIds.reference(
            "reliable-command",
            listOf(playerEpoch, type.toString(), longCommandOrdinal.incrementAndGet().toString()) + fields,
        )
        val future = CompletableFuture<Boolean>()
        longResults[corrid] = future
        // Removing by key and value deletes only this future's entry.
        future.whenComplete { _, _ -> longResults.remove(corrid, future) }
        reliablePeer.request(type, listOf(corrid) + fields).whenComplete { result, throwable ->
            if (throwable != null) future.completeExceptionally(throwable)
            else if (result == null) future.completeExceptionally(IOException("Indexer returned no acknowledgement"))
            else result.use {
                // Any ack other than exactly ACCEPTED fails the future. After ACCEPTED the future
                // stays open until packet 203 arrives.
                if (it.fields != listOf("ACCEPTED")) {
                    future.completeExceptionally(IOException("Indexer did not accept command $type"))
                }
            }
        }
        return future
    }

    /**
     * Sends request 100 with the kind and the cuetree volume. MISSING maps to null and OK to the
     * attached handle; any other reply throws IllegalStateException.
     */
    private fun reliableArtifact(kind: String): IndexerArtifactHandle? =
        reliableResult(ReliableCommands.READ, listOf(kind, CUETREE_VOLUME_ID)).let { result ->
            when (result.fields.single()) {
                "MISSING" -> null
                "OK" -> (result.attachment as ArtifactReply).handle
                else -> error("Check failed.")
            }
        }

    /**
     * Scan-journal packets are answered by scanProtocol. Every other packet is dispatched by type
     * and answered with OK. Size checks and number parsing throw IllegalArgumentException or its
     * subclass NumberFormatException for malformed packets.
     */
    internal fun applyReliable(packet: ReliablePacket): ReliableResult {
        scanProtocol.apply(packet.type, packet.fields, indexerEpoch)?.let { return it }
        val fields = packet.fields
        when (packet.type) {
            ReliableCommands.STATUS -> { require(fields.size == 1); callback.onIndexerStatusChanged(fields[0]) }
            ReliableCommands.SAF_LISTING -> {
                val activeTotal = fields.first().toInt()
                // Layout: the active total, up to eight active labels, the unverified total, then
                // up to eight unverified labels. For example, with an active total of 10, eight
                // samples follow, the unverified total sits at index 9, and a value of 2 there
                // takes the next two labels.
                require(activeTotal in 0..100_000 && fields.size >= 2 + minOf(activeTotal, 8))
                val activeSamples = fields.drop(1).take(minOf(activeTotal, 8))
                val unverifiedIndex = 1 + activeSamples.size
                val unverifiedTotal = fields[unverifiedIndex].toInt()
                callback.onSafListingIssueDetected(
                    activeTotal,
                    activeSamples.toTypedArray(),
                    unverifiedTotal,
                    fields.drop(unverifiedIndex + 1).take(minOf(unverifiedTotal, 8)).toTypedArray(),
                )
            }
            ReliableCommands.ARTIFACT -> { require(fields.size == 3); callback.onIndexerArtifactAvailable(fields[0], fields[1], fields[2].toLong()) }
            // An unknown correlation id completes nothing.
            ReliableCommands.RESULT -> { require(fields.size == 2); longResults[fields[0]]?.complete(fields[1].toBooleanStrict()) }
            // All six fields are passed to the user-state saved callback, if one is attached.
            ReliableCommands.USER_SAVED -> { require(fields.size == 6); userSaved?.invoke(fields) }
            else -> require(false) { "Unsupported Indexer command" }
        }
        return ReliableResult(listOf("OK"))
    }

    /**
     * Each bind gets a fresh connection object, which lets callbacks from a superseded binding be
     * recognised and ignored.
     */
    private fun newConnection() = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // A callback from a superseded connection is dropped.
            if (synchronized(this@PlayerLibraryRepository) { activeConnection != this }) return
            service = IIndexerArtifactService.Stub.asInterface(binder)
            runCatching {
                requireNotNull(service).openReliableChannel(callback, playerEpoch).let { newEpoch ->
                    val oldEpoch = indexerEpoch
                    // A different epoch means the indexer instance changed. Scan attempts owned by
                    // the old epoch are marked dead and pending long commands are failed.
                    if (oldEpoch != null && oldEpoch != newEpoch) {
                        scanJournal.ownerDied(oldEpoch)
                        failPendingLongCommands()
                    }
                    indexerEpoch = newEpoch
                }
                // The session name combines both epochs, so a new indexer epoch always yields a
                // new peer session. Packets and acks go out through PlayerLibraryWire.
                reliablePeer.connect("$playerEpoch|$indexerEpoch", PlayerLibraryWire(this@PlayerLibraryRepository))
            }.onFailure { notifyUnavailable("Library callback registration failed") }
            Log.i(TAG, "repository_connected subscribers=${observerCount()}")
            // Once connected, the library reloads, any queued rebuild bits are drained, and the
            // user-state client is told.
            requestReload()
            ipcExecutor.execute { drainPendingRebuild() }
            userConnected?.invoke()
        }

        // A null binding and a dead binding both end this binding; it is unbound and retried after
        // the rebind delay.
        override fun onNullBinding(name: ComponentName) = terminalBinding(this)
        override fun onBindingDied(name: ComponentName) = terminalBinding(this)
        // Unlike the terminal cases, bound stays true, so the binding is kept for the system to
        // reconnect. The last published library stays visible.
        override fun onServiceDisconnected(name: ComponentName) {
            if (synchronized(this@PlayerLibraryRepository) { activeConnection != this }) return
            reliablePeer.disconnect()
            failPendingLongCommands()
            service = null
            setLoading(false)
            observersSnapshot().forEach { it.onIndexerStatus("") }
            notifyUnavailable("Indexer is restarting; the last library remains active")
        }
    }

    /**
     * Adds the observer and makes its projection the requested one. On executor, the matching
     * accepted catalog and the cached models are replayed to it, but only if it is still attached.
     * It also binds, reports the current loading state and replays the pending SAF notice. Returns
     * whether binding was accepted.
     */
    fun attach(observer: PlayerLibraryObserver): Boolean {
        val cached = synchronized(this) {
            observers += observer
            requestedProjection = stableProjection(observer)
            cachedModel(observer)
        }
        execute {
            if (!isAttached(observer)) return@execute
            acceptedCohort
                ?.takeIf { it.key.audiobookOverrides == stableProjection(observer).audiobookOverrides }
                ?.let { observer.onPlaybackCatalog(it.catalog.forMode(stableProjection(observer).contentMode)) }
            cached?.let(observer.onLibrary)
        }
        val bound = bindOnce()
        if (loading) observer.onLoadingChanged(true)
        execute {
            if (isAttached(observer)) {
                observer.onSafListingBug(synchronized(this) { safListingNotice.pending })
            }
        }
        Log.i(TAG, "subscriber_attached subscribers=${observerCount()} bound=$bound")
        return bound
    }

    /**
     * Acknowledges on executor, then rebroadcasts whatever notice is still pending.
     */
    fun acknowledgeSafListingBug() {
        execute {
            synchronized(this) { safListingNotice.acknowledge() }
            notifySafListingBug()
        }
    }

    private fun notifySafListingBug() {
        val pending = synchronized(this) { safListingNotice.pending }
        observersSnapshot().forEach { it.onSafListingBug(pending) }
    }

    /**
     * Does not unbind; the rebind runnable simply stops rebinding once no observers or user-state
     * client remain.
     */
    fun detach(observer: PlayerLibraryObserver) {
        synchronized(this) { observers -= observer }
        Log.i(TAG, "subscriber_detached subscribers=${observerCount()}")
    }

    /**
     * Starts a descriptor load, or marks one as wanted while a load is already
     * running; repeated requests collapse into a single follow-up load.
     */
    fun requestReload(projection: PlayerLibraryProjection? = null) {
        projection?.let { requestedProjection = stable(it) }
        reloadRequested.set(true)
        // Only the caller that flips pending from false to true starts a cycle. Other callers
        // leave reloadRequested set for finishReload to pick up.
        if (reloadPending.compareAndSet(false, true)) beginReload()
    }

    /**
     * Consumes the request flag, and with no request it ends the cycle. The projection and root
     * revision are captured now, so completion can detect a migration. The fetch runs on
     * ipcExecutor, and the hop back lands on executor.
     */
    private fun beginReload() {
        if (!reloadRequested.getAndSet(false)) {
            finishReload(); return
        }
        val requested = stable(requestedProjection)
        val rootGeneration = rootRevision.get()
        runCatching {
            ipcExecutor.execute {
                val uploads = runCatching { fetchArtifactHandles() }
                execute { completeReload(rootGeneration, uploads, requested) }
            }
        }.onFailure {
            // If ipcExecutor rejects the task, pending is cleared so later requests can start a
            // new cycle.
            reloadPending.set(false)
            notifyUnavailable("Library reload scheduling failed")
        }
    }

    /**
     * Runs on executor. A root revision change means migration started meanwhile, so the handles
     * are closed unused. Null handles mean no service or a missing kind.
     */
    private fun completeReload(
        rootGeneration: Long,
        descriptors: Result<List<IndexerArtifactHandle>?>,
        requested: PlayerLibraryProjection,
    ) {
        if (rootGeneration != rootRevision.get()) {
            descriptors.getOrNull()?.let(::closeDescriptors)
            finishReload(); return
        }
        descriptors.fold({ handles ->
            if (handles == null) {
                notifyUnavailable("Preparing music library…")
                finishReload()
            } else parseArtifactHandles(handles, requested)
        }, { error ->
            Log.w(TAG, "Cuetree descriptor acquisition failed", error)
            notifyUnavailable("Library reload failed: ${error.javaClass.simpleName}")
            finishReload()
        })
    }

    /**
     * Clears loading and pending, then starts another cycle if a request arrived meanwhile. This
     * is how collapsed requests get served.
     */
    private fun finishReload() {
        setLoading(false)
        reloadPending.set(false)
        if (reloadRequested.get()) requestReload()
    }

    /**
     * All or nothing, in CUETREE_KINDS order. A missing kind returns null, and a throw closes the
     * handles gathered so far before rethrowing, so no descriptor is left open.
     */
    private fun fetchArtifactHandles(): List<IndexerArtifactHandle>? {
        service ?: return null
        val fetched = mutableListOf<IndexerArtifactHandle>()
        try {
            for (kind in CUETREE_KINDS) {
                val handle = reliableArtifact(kind)
                if (handle == null) {
                    closeDescriptors(fetched)
                    return null
                }
                fetched += handle
            }
        } catch (throwable: Throwable) {
            closeDescriptors(fetched)
            throw throwable
        }
        return fetched.toList()
    }

    private fun closeDescriptors(handles: List<IndexerArtifactHandle>) =
        handles.forEach { runCatching { it.descriptor.close() } }

    /**
     * Identity of one member. Equal keys for all members let buildAcceptedCohort reuse the
     * accepted cohort.
     */
    private fun key(handle: IndexerArtifactHandle) = ArtifactKey(
        handle.artifactKind,
        handle.volumeId,
        handle.generation,
        handle.flatBufferSchemaVersion,
        handle.semanticVersion,
        handle.offset,
        handle.length,
        handle.xxh3,
    )

    /**
     * Descriptors are closed on every path, which is possible because the buffers are
     * memory-mapped. On success the cohort is accepted, matching observers get the playback
     * catalog, analysis is requested and the browser is prepared.
     */
    private fun parseArtifactHandles(
        descriptors: List<IndexerArtifactHandle>,
        requested: PlayerLibraryProjection,
    ) {
        val cohort = runCatching { buildAcceptedCohort(descriptors, requested) }
            .getOrElse { error ->
                Log.w(TAG, "Cuetree cohort reload failed", error)
                notifyUnavailable("Library reload failed: ${error.javaClass.simpleName}")
                closeDescriptors(descriptors)
                finishReload()
                return
            }
        closeDescriptors(descriptors)
        // A null cohort means the members were inconsistent. finishReload starts the retry if
        // reloadRequested was set.
        if (cohort == null) {
            finishReload(); return
        }
        acceptedCohort = cohort
        observersSnapshot().forEach { observer ->
            if (stableProjection(observer).audiobookOverrides == cohort.key.audiobookOverrides) {
                observer.onPlaybackCatalog(cohort.catalog.forMode(stableProjection(observer).contentMode))
            }
        }
        StartupTrace.mark("catalog_received", "generation=${cohort.generation}")
        requestAnalysisReload()
        prepareBrowser(cohort)
        Log.i(TAG, "cuetree_cohort_load generation=${cohort.generation} subscribers=${observerCount()}")
        finishReload()
    }

    private fun buildAcceptedCohort(
        descriptors: List<IndexerArtifactHandle>,
        requested: PlayerLibraryProjection,
    ): PreparedCohort? {
        // All members must share one non-blank cohort id and one generation;
        // otherwise the cohort changed while loading and a retry is scheduled.
        val members = descriptors.take(CUETREE_KINDS.size)
        // toSet().singleOrNull() yields null whenever the members disagree; for example,
        // generations 7 and 8 give null.
        val cohortId = members.map { it.cohortId }.toSet().singleOrNull()
        val generation = members.map { it.generation }.toSet().singleOrNull()
        if (cohortId.isNullOrBlank() || generation == null) {
            // Up to three consecutive retries are allowed. On the fourth mismatch observers are
            // told and the counter resets.
            if (cohortRetries.incrementAndGet() <= 3) reloadRequested.set(true)
            else {
                notifyUnavailable("Cuetree cohort changed during loading")
                cohortRetries.set(0)
            }
            return null
        }
        cohortRetries.set(0)
        // Loading is shown only once the cohort is consistent; finishReload clears it again.
        setLoading(true)
        val cohortKey = CohortKey(
            members = members.map(::key),
            cohortId = members.first().cohortId,
            audiobookOverrides = requested.audiobookOverrides,
        )
        // Same members, cohort id and overrides: the accepted cohort is returned as is, with its
        // models, so nothing is remapped or rebuilt.
        acceptedCohort?.takeIf { it.key == cohortKey }?.let { return it }
        members.forEach(::validateMemberBounds)
        // Pairs FlatCatalogs.names with members by position, so the order of CUETREE_KINDS must
        // match the order of those names.
        val buffers = FlatCatalogs.names.zip(members).associate { (kind, handle) ->
            kind to readCuetreeMember(handle)
        }
        val published = FlatCatalogs.readPublishedMapped(buffers).view()
        // The published view must carry the generation the members announced.
        require(published.generation == members.first().generation) { "Cuetree generation mismatch" }
        return PreparedCohort(
            key = cohortKey,
            snapshot = published,
            catalog = CuetreeTrackCatalog(
                published,
                requested,
                excluded = excludedGenreIds,
            ),
            generation = published.generation,
            retainedAnalysis = retainedAnalysis,
        )
    }

    /**
     * Cohorts that already have models republish them; otherwise the browser loader builds them.
     */
    private fun prepareBrowser(cohort: PreparedCohort) {
        cohort.models?.let {
            publishModels(cohort); return
        }
        browserLoader.request(cohort)
    }

    private fun requestAnalysisReload() {
        acceptedCohort?.let(analysisLoader::request)
    }

    /**
     * Skips the broadcast when the same root is already published and the analysis has not
     * changed. For example, if analysis arrives after the browser, the root matches but the
     * analysis differs, so the models are rebroadcast with analysis.
     */
    private fun publishModels(cohort: PreparedCohort) {
        val base = cohort.models ?: return
        val current = cachedModels?.music?.root
        if (current === base.music.root && cohort.publishedAnalysis == cohort.analysis) return
        val models = cohort.analysis
            ?.let { features -> base.withAnalysis(features) }
            ?: base
        cachedModels = models
        cohort.publishedAnalysis = cohort.analysis
        broadcast(models)
    }

    /**
     * Fetches MDRG and requires schema 4, semantic version 6, a matching checksum and the handle's
     * generation. The descriptor is closed in every case. Success or failure is passed as a Result
     * to the cohort's retained analysis, and its answer is projected.
     */
    private fun loadAnalysis(cohort: PreparedCohort): PlayerAnalysisFeatures {
        val loaded = runCatching {
            readOptionalCuetreeAnalysis {
                reliableArtifact("MDRG")?.let { handle ->
                    try {
                        require(handle.artifactKind == "MDRG" && handle.volumeId == CUETREE_VOLUME_ID)
                        require(handle.flatBufferSchemaVersion == CuetreeAnalysisCodec.SCHEMA_VERSION)
                        require(handle.semanticVersion == CuetreeAnalysisCodec.SEMANTIC_VERSION)
                        CuetreeAnalysisCodec.read(ReadOnlyByteBuffer(readValidatedMember(handle))).also {
                            require(it.generation == handle.generation)
                        }
                    } finally {
                        closeDescriptors(listOf(handle))
                    }
                }
            }
        }.onFailure { error ->
            Log.w(TAG, "Optional MDRG refresh failed; retaining accepted analysis", error)
        }
        return projectAnalysis(cohort, cohort.retainedAnalysis.accept(loaded))
    }

    /**
     * Projects analysis against the cohort's snapshot, aliases, genre exclusions and display
     * names.
     */
    private fun projectAnalysis(
        cohort: PreparedCohort,
        analysis: AnalysisSnapshot?,
    ) = projectAnalysis(cohort.snapshot, analysis, catalogAliases(cohort.snapshot), excludedGenreIds, aiGenreDisplay)

    /**
     * Records the projection, then serves it only from cached models with matching overrides.
     * Returns false when there are none, without contacting the indexer.
     */
    fun activateProjection(
        observer: PlayerLibraryObserver,
        requested: PlayerLibraryProjection,
    ): Boolean {
        val projection = stable(requested).also { requestedProjection = it }
        val cached = synchronized(this) {
            cachedModels
                ?.takeIf { it.music.projection.audiobookOverrides == projection.audiobookOverrides }
                ?.forMode(projection.contentMode)
        } ?: return false
        acceptedCohort?.takeIf { it.key.audiobookOverrides == projection.audiobookOverrides }
            ?.let { observer.onPlaybackCatalog(it.catalog.forMode(projection.contentMode)) }
        observer.onLibrary(cached)
        return true
    }

    /**
     * Fire and forget. A failure reported later reaches all observers, while a failure raised at
     * once reaches only this observer, and then false is returned.
     */
    fun requestRescan(observer: PlayerLibraryObserver): Boolean = runCatching {
        require(service != null) { "Indexer service is unavailable" }
        reliablePeer.request(ReliableCommands.RESCAN).whenComplete { result, throwable ->
            if (throwable != null || result?.fields?.firstOrNull() == "ERROR") {
                notifyUnavailable("Indexer rescan request failed")
            }
        }
        true
    }.getOrElse {
        observer.onUnavailable("Indexer rescan request failed"); false
    }

    fun resolveGrantTreeUri(rootBindingId: Long): String? = sourceRoots.resolve(rootBindingId)

    /**
     * Without a service, completes false at once; otherwise it sends long command 102.
     */
    fun beginSafGrantQuiescence(): CompletableFuture<Boolean> =
        if (service == null) CompletableFuture.completedFuture(false)
        else requestReliableLongBoolean(ReliableCommands.QUIESCE_SAF)

    /**
     * Waits at most five seconds. Returns true only for a reply of exactly "true"; timeout or any
     * error gives false.
     */
    fun resumeAfterSafGrantChange(requestFullPipeline: Boolean): Boolean =
        runCatching {
            reliablePeer.request(ReliableCommands.RESUME_SAF, listOf(requestFullPipeline.toString()))
                .get(5, TimeUnit.SECONDS)
                .use { it.fields == listOf("true") }
        }.getOrDefault(false)

    /**
     * Sends long command 106. When it is accepted, rootRevision rises first so that reloads in
     * flight are discarded. Then the cohort, models and retained analysis are cleared on executor,
     * and this method blocks until that is done. It must not run on executor itself, because the
     * get would wait behind its own task.
     */
    fun quiesceForStorageMigration(observer: PlayerLibraryObserver): Boolean = runCatching {
        val accepted = reliableLongBoolean(ReliableCommands.QUIESCE_MIGRATION)
        if (accepted) {
            rootRevision.incrementAndGet()
            CompletableFuture<Unit>().also { completion ->
                execute {
                    acceptedCohort = null
                    cachedModels = null
                    retainedAnalysis = RetainedCuetreeAnalysis()
                    completion.complete(Unit)
                }
            }.get()
        }
        accepted
    }.getOrElse {
        observer.onUnavailable("Indexer could not stop for data move")
        false
    }

    /**
     * Sends long command 107 with the location, the volume id or an empty string, and the pipeline
     * flag. Any failure tells only this observer.
     */
    fun activateStorageRootAfterMigration(
        observer: PlayerLibraryObserver,
        location: String,
        portableVolumeId: String?,
        requestFullPipeline: Boolean,
    ): Boolean = runCatching {
        reliableLongBoolean(ReliableCommands.ACTIVATE_STORAGE, listOf(location, portableVolumeId.orEmpty(), requestFullPipeline.toString()))
    }.getOrElse {
        observer.onUnavailable("Indexer could not activate the moved data")
        false
    }

    /**
     * Only masks accepted by isCuetreeRebuildMask are queued. Bits merge, so modes 1 then 2 are
     * sent as 3 in one request.
     */
    fun requestDatabaseRebuild(mode: Int): Boolean {
        if (!isCuetreeRebuildMask(mode)) return false
        pendingRebuild.getAndUpdate { it or mode }
        return runCatching {
            ipcExecutor.execute { drainPendingRebuild() }
            userConnected?.invoke()
            true
        }.getOrDefault(false)
    }

    /**
     * Without a service the bits are kept for the drain that onServiceConnected runs. They are
     * taken all at once, and if request 104 fails they are put back, OR-ed with any that arrived
     * meanwhile.
     */
    private fun drainPendingRebuild() {
        if (service == null) return
        val requested = pendingRebuild.getAndSet(0)
        if (requested == 0) return
        runCatching {
            reliableResult(ReliableCommands.REBUILD, listOf(requested.toString()))
        }.onFailure {
            pendingRebuild.getAndUpdate { retained -> requested or retained }
            notifyUnavailable("Indexer database rebuild request failed")
        }
    }

    private fun validateMemberBounds(handle: IndexerArtifactHandle) {
        // The member's offset and length must lie within the descriptor's file.
        require(handle.offset >= 0 && handle.length in 12L..Int.MAX_VALUE.toLong())
        val statedSize = requireNotNull(handle.descriptor).statSize
        // Subtraction avoids overflow in offset plus length. For example, with a size of 100 and
        // an offset of 90, a length of 20 is rejected because only 10 bytes remain.
        require(statedSize >= 0 && handle.offset <= statedSize && handle.length <= statedSize - handle.offset)
    }

    /**
     * Checks the bounds, maps the region read-only, verifies its xxh3 checksum and returns a
     * read-only view.
     */
    private fun readValidatedMember(handle: IndexerArtifactHandle): ByteBuffer {
        validateMemberBounds(handle)
        ParcelFileDescriptor.AutoCloseInputStream(requireNotNull(handle.descriptor)).use { stream ->
            // The mapping stays valid after the stream and its descriptor are closed.
            val verified = stream.channel.map(
                FileChannel.MapMode.READ_ONLY,
                handle.offset,
                handle.length,
            )
            require(nativeXxh3(verified) == handle.xxh3) { "Cuetree checksum mismatch" }
            return verified.asReadOnlyBuffer()
        }
    }

    /**
     * Cuetree members must be one of the four kinds on the cuetree volume, with schema 12 and
     * semantic version 1.
     */
    private fun readCuetreeMember(handle: IndexerArtifactHandle): ByteBuffer {
        require(handle.artifactKind in CUETREE_KINDS)
        require(handle.volumeId == CUETREE_VOLUME_ID)
        require(handle.flatBufferSchemaVersion == 12)
        require(handle.semanticVersion == 1)
        return readValidatedMember(handle)
    }

    /**
     * Observers whose overrides differ get nothing now. Their projection becomes the requested one
     * and reloadRequested is set, to be served when the current cycle finishes or on the next
     * request.
     */
    private fun broadcast(models: PlayerLibraryModels) = observersSnapshot().forEach {
        val projection = stableProjection(it)
        if (projection.audiobookOverrides == models.music.projection.audiobookOverrides) {
            it.onLibrary(models.forMode(projection.contentMode))
        } else {
            requestedProjection = projection
            reloadRequested.set(true)
        }
    }

    /**
     * Notifies only on a real change, and does so outside the lock.
     */
    private fun setLoading(next: Boolean) {
        val changed = synchronized(this) {
            if (loading == next) return@synchronized false
            loading = next; true
        }
        if (changed) observersSnapshot().forEach { it.onLoadingChanged(next) }
    }

    private fun notifyUnavailable(reason: String) =
        observersSnapshot().forEach { it.onUnavailable(reason) }

    /**
     * Acts only for the active connection. It unbinds, drops the service, fails waiting commands,
     * then reports and schedules a rebind.
     */
    private fun terminalBinding(connection: ServiceConnection) {
        synchronized(this) {
            if (activeConnection !== connection) return
            activeConnection = null
            bound = false
            context.unbindService(connection)
            service = null
            reliablePeer.disconnect()
            failPendingLongCommands()
        }
        setLoading(false)
        notifyUnavailable("Indexer storage is unavailable")
        scheduleRebind()
    }

    /**
     * Removing the callback first keeps at most one rebind pending.
     */
    private fun scheduleRebind() {
        bindHandler.removeCallbacks(rebind)
        bindHandler.postDelayed(rebind, REBIND_DELAY_MS)
    }

    /**
     * Idempotent while bound. On rejection the connection is cleared, observers are told and a
     * retry is scheduled.
     */
    private fun bindOnce(): Boolean {
        synchronized(this) {
            if (bound) return true
            val intent = Intent().setComponent(
                ComponentName(context.packageName, "link.roadio.riff.indexer.android.process.IndexerProcessService"),
            )
            val connection = newConnection()
            activeConnection = connection
            // The connection is recorded before bindService, so its first callback passes the
            // activeConnection check.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                activeConnection = null
                context.unbindService(connection)
            }
            Log.i(TAG, "repository_bind_requested package=${context.packageName} accepted=$bound")
            if (!bound) {
                notifyUnavailable("Indexer service is unavailable")
                scheduleRebind()
            }
            return bound
        }
    }

    /**
     * Returns false instead of throwing if executor rejects the block.
     */
    private fun execute(block: () -> Unit): Boolean =
        runCatching { executor.execute(block); true }.getOrDefault(false)

    private fun observersSnapshot() = synchronized(this) { observers.toList() }
    private fun observerCount() = synchronized(this) { observers.size }
    private fun isAttached(observer: PlayerLibraryObserver) = synchronized(this) { observer in observers }
    private fun cachedModel(observer: PlayerLibraryObserver): PlayerLibraryModel? {
        val projection = stableProjection(observer)
        return cachedModels
            ?.takeIf { it.music.projection.audiobookOverrides == projection.audiobookOverrides }
            ?.forMode(projection.contentMode)
    }
    private fun stableProjection(observer: PlayerLibraryObserver) = stable(observer.projection())
    /**
     * toMap copies the overrides, so later changes to the caller's map cannot alter stored
     * projections or cohort keys.
     */
    private fun stable(projection: PlayerLibraryProjection) =
        projection.copy(audiobookOverrides = projection.audiobookOverrides.toMap())

    private data class ArtifactKey(
        val kind: String,
        val volumeId: String,
        val generation: Long,
        val schemaVersion: Int,
        val semanticVersion: Int,
        val offset: Long,
        val length: Long,
        val checksum: Long,
    )

    /**
     * Including the overrides makes the same artifacts under different overrides a different
     * cohort.
     */
    private data class CohortKey(
        val members: List<ArtifactKey>,
        val cohortId: String,
        val audiobookOverrides: Map<String, StoredAudiobookOverride>,
    )

    /**
     * The mutable fields are written on executor, by the loaders' receive callbacks and
     * publishModels.
     */
    private data class PreparedCohort(
        val key: CohortKey,
        val snapshot: CatalogView,
        val catalog: CuetreeTrackCatalog,
        val generation: Long,
        val retainedAnalysis: RetainedCuetreeAnalysis,
        var models: PlayerLibraryModels? = null,
        var analysis: PlayerAnalysisFeatures? = null,
        var publishedAnalysis: PlayerAnalysisFeatures? = null,
    )

    companion object {
        private const val TAG = "RiffLibraryRepo"
        private const val REBIND_DELAY_MS = 1_000L
        private const val CUETREE_VOLUME_ID = "cuetree"
        // This order fixes both the fetch order and the pairing with FlatCatalogs.names.
        private val CUETREE_KINDS = listOf("CUMD", "CUAL", "CUAR", "CUGR")
        @Volatile private var instance: PlayerLibraryRepository? = null

        // Double-checked creation that holds the application context. Only the first call's
        // excluded genre ids are used; later calls get the existing instance.
        fun get(context: Context, excludedGenreIds: Set<Long>): PlayerLibraryRepository {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: PlayerLibraryRepository(context.applicationContext, excludedGenreIds.toSet())
                    .also { instance = it }
            }
        }
    }
}
