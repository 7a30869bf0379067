/*
 * Runs one full indexing pass. It discovers SAF sources, has the cuetree Indexer scan them against
 * the last stored snapshot, and then hands the scan result to an optional analysis stage. During
 * the scan, progress checkpoints publish interim snapshots to the store when the publication clock
 * says one is due. Per-media SAF URIs, replay gain and media hints are gathered into maps keyed by
 * parent id and name, and the analysis stage receives them. That stage writes back only through
 * markFailedL2 and publishFactual, which share the pending analyzed snapshot under one lock.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.Context
import android.util.Log
import link.roadio.cuetree.AcquisitionGuard
import link.roadio.cuetree.AcquisitionMode
import link.roadio.cuetree.AcquisitionOutcome
import link.roadio.cuetree.AlbumKind
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.Indexer
import link.roadio.cuetree.MediaId
import link.roadio.cuetree.Node
import link.roadio.cuetree.NodeKind
import link.roadio.cuetree.ScanCheckpointKind
import link.roadio.cuetree.ScanOptions
import link.roadio.cuetree.Snapshot
import link.roadio.cuetree.SourceAcquisition
import link.roadio.cuetree.UnguardedAcquisition
import link.roadio.riff.indexer.android.process.IndexerProgressReporter
import link.roadio.riff.indexer.android.process.IndexerProgressStage
import link.roadio.riff.indexer.android.process.IndexerSourceStatus
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.indexer.core.pipeline.PipelineProgressRates
import link.roadio.riff.indexer.core.pipeline.PipelinePublicationClock
import link.roadio.riff.indexer.level1.Level1MediaHint
import link.roadio.riff.indexer.level1.Level1ReplayGainMetadata
import link.roadio.riff.shared.config.AndroidProjectConfiguration

/** Runs the cuetree pipeline on Android: SAF discovery, the L1 scan and the optional L2 analysis. */
class AndroidCuetreePipeline(
    private val context: Context,
    private val store: AndroidCuetreeStore,
    private val status: (String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val safListingIssues: (List<String>, List<String>) -> Unit = { _, _ -> },
    private val acquisitionGuard: AcquisitionGuard = UnguardedAcquisition,
) {
    // Cancellation is checked on entry, after discovery, after the scan and after analysis, so a
    // cancelled run stops before the next stage starts.
    fun run(signal: CancellationSignal) {
        signal.ensureAvailable()
        val startedMillis = clock()
        // The reporter and the publication callback share these rates, so logged periods and
        // published progress use the same start time.
        val progressRates = PipelineProgressRates(clock, startedMillis)
        val progress = IndexerProgressReporter(progressRates)
        val sourceStatus = IndexerSourceStatus(progress, status)
        // Every other guard member is delegated unchanged. begin marks the source as suspect only
        // in ISOLATED mode, but finish always calls endSuspect whatever the mode was.
        val guard = object : AcquisitionGuard by acquisitionGuard {
            override fun begin(
                source: SourceAcquisition,
                mode: AcquisitionMode,
                cancellation: Cancellation,
            ) {
                acquisitionGuard.begin(source, mode, cancellation)
                if (mode == AcquisitionMode.ISOLATED) {
                    sourceStatus.beginSuspect(IndexerProgressStage.ACQUISITION, source.name)
                }
            }
            override fun finish(source: SourceAcquisition, outcome: AcquisitionOutcome) {
                acquisitionGuard.finish(source, outcome)
                sourceStatus.endSuspect(IndexerProgressStage.ACQUISITION, source.name)
            }
            override fun failed(source: SourceAcquisition) {
                acquisitionGuard.failed(source)
                sourceStatus.failed(IndexerProgressStage.ACQUISITION, source.name)
            }
        }
        // The callback runs on each committed publication and logs the period that progressRates
        // closes at that moment.
        val publication = PipelinePublicationClock(clock, startedMillis) { now ->
            val period = progressRates.committed(now)
            Log.i(
                TAG,
                "progress_period elapsed_ms=${period.elapsedMillis} completed=${period.completed}",
            )
        }
        // Discovery is reported at zero before any listing starts, so status shows the pass has
        // begun.
        progress.observe(IndexerProgressStage.DISCOVERY, 0L)
        sourceStatus.publish(IndexerProgressStage.DISCOVERY)
        Log.i(TAG, "pipeline_start stage=L0")
        val identity = AndroidCuetreeIdentity(context) {
            sourceStatus.publish(IndexerProgressStage.ACQUISITION, it)
        }
        val provider = AndroidSafProvider(context.contentResolver)
        val sources = provider.discover()
        (acquisitionGuard as? AndroidScanAcquisitionGuard)?.loadRecovery()
        signal.ensureAvailable()
        // Listing issues are reported only after the cancellation check, so a cancelled run
        // reports none.
        safListingIssues(sources.listingBugFolders, sources.unverifiedFolders)
        // If the store holds no snapshot, the scan diffs against an empty one in the identity's
        // scheme, so every source is treated as new.
        val persistedSnapshot = store.read() ?: Snapshot.empty(identity.scheme)
        val configurationSnapshot = AndroidProjectConfiguration.load(context).snapshot
        val retentionGenerations = configurationSnapshot.number("indexer.retentionGenerations").toLong()
        val directoryListingConcurrency =
            configurationSnapshot.number("indexer.directoryListingConcurrency").toInt()
        // Adapts the Android signal by polling its cancelled flag whenever the indexer checks.
        val cancellation = Cancellation { signal.cancelled }
        val genreNormalization = AndroidCuetreeGenres.load(context)
        // Starts at -1, so the first due checkpoint counts as a new revision unless its
        // factsRevision is also -1.
        var publishedCatalogRevision = -1L
        var catalog = persistedSnapshot
        // All three maps use the same (parentId, name) key, so a later fact for the same key
        // overwrites the earlier one but keeps its original insertion position.
        val replayGains = LinkedHashMap<Pair<MediaId?, String>, Level1ReplayGainMetadata>()
        val mediaHints = LinkedHashMap<Pair<MediaId?, String>, Level1MediaHint>()
        val sourceMedia = LinkedHashMap<Pair<MediaId?, String>, SourceMedia>()
        // use closes the metadata reader once scan returns or throws.
        val scanned = AndroidCuetreeMetadataReader(
            context,
            scanWorkers = directoryListingConcurrency,
        ).use { mediaMetadata ->
            Indexer(
                identity = identity,
                ttl = retentionGenerations,
                providers = listOf(provider),
                metadata = mediaMetadata,
                genres = genreNormalization,
                ids = RiffCatalogIds(),
                vocabulary = AndroidCatalogVocabulary.value,
            ).scan(
                roots = sources.roots,
                previous = persistedSnapshot,
                generation = store.nextLibraryGeneration(),
                options = ScanOptions(
                    metadataRevision = AndroidCuetreeMetadataRevision.current,
                    directoryListingConcurrency = directoryListingConcurrency,
                ),
                cancellation = cancellation,
                onCheckpoint = { scanProgress, candidate ->
                    val stage = progress.observe(scanProgress)
                    if (scanProgress.kind == ScanCheckpointKind.STAGE) {
                        // Only STAGE checkpoints are logged. Other checkpoints update progress
                        // silently.
                        Log.i(
                            TAG,
                            "stage_start stage=L1 folders=${scanProgress.completedDirectories} " +
                                "media=${scanProgress.totalMedia}",
                        )
                    }
                    sourceStatus.publish(stage)
                    var published = false
                    if (publication.due() && scanProgress.factsRevision != publishedCatalogRevision) {
                        // The candidate snapshot is built only here, so checkpoints that are not
                        // due never pay for it.
                        val snapshot = candidate()
                        // The revision is recorded even when content turns out unchanged, so the
                        // same revision is not rebuilt at the next due checkpoint.
                        publishedCatalogRevision = scanProgress.factsRevision
                        // Compared with the last snapshot this run published, or the persisted one
                        // at first, rather than re-reading the store.
                        if (!snapshot.hasSameContentAs(catalog)) {
                            store.publish(snapshot, cancellation)
                            catalog = snapshot
                            publication.committed()
                            Log.i(
                                TAG,
                                "pipeline_publication stage=${scanProgress.stage} " +
                                    "generation=${snapshot.generation}",
                            )
                            // The returned flag tells the indexer whether this checkpoint produced
                            // a publication.
                            published = true
                        }
                    }
                    published
                },
                onSource = { node, sourceProvider, handle ->
                    val key = node.parentId to node.name
                    sourceMedia[key] = SourceMedia(
                        (sourceProvider as AndroidSafProvider).documentUri(handle),
                        node.name,
                    )
                    val replayGain = AndroidCuetreeSourceEvidence.gain(node.sourceEvidence)
                    if (replayGain != null) {
                        // Replay gain is stored only when the evidence yields one. The SAF URI
                        // above is stored for every fact.
                        replayGains[key] = replayGain
                    }
                    if (node.sourceEvidence.isNotEmpty()) {
                        // A hint is stored only when the node carries some evidence.
                        AndroidCuetreeSourceEvidence.hint(node.sourceEvidence)?.let { mediaHints[key] = it }
                    }
                },
                acquisitionGuard = guard,
            )
        }
        (acquisitionGuard as? AndroidScanAcquisitionGuard)?.clearStage("L1")
        // Stops after the scan if cancelled, before any analysis or final publication.
        cancellation.check()
        // Starts as the scan result, so publishFactual writes it once even if analysis does
        // nothing.
        var analyzed: Snapshot? = scanned
        // Every read and replacement of analyzed happens under this lock, so markFailedL2 and
        // publishFactual never interleave on it.
        val catalogLock = Any()

        // Flags every media node matching the failed one; reports it only the first time.
        fun markFailedL2(node: Node) {
            // Set when at least one matching node lacked the flag, so a repeated failure for the
            // same media is not reported twice.
            var reportedNewFailure = false
            synchronized(catalogLock) {
                // After publishFactual clears analyzed, marking resumes from the stored snapshot,
                // and falls back to the scan result if the store is empty.
                val current = analyzed ?: store.read() ?: scanned
                analyzed = current.copy(
                    nodes = current.nodes.map { candidate ->
                        if (
                            candidate.kind == NodeKind.MEDIA &&
                            candidate.parentId == node.parentId &&
                            candidate.name == node.name &&
                            candidate.source?.stamp == node.source?.stamp
                        ) {
                            // For example, flags 0x401 already contain 0x400, so no new failure is
                            // reported, while 0x001 is reported.
                            if (candidate.identityFlags and FAILED_L2_FLAG == 0) {
                                reportedNewFailure = true
                            }
                            // OR is idempotent, so marking the same node again leaves its flags
                            // unchanged.
                            candidate.copy(identityFlags = candidate.identityFlags or FAILED_L2_FLAG)
                        } else {
                            candidate
                        }
                    },
                )
            }
            // Reported outside the lock, so status updates do not hold up publication.
            if (reportedNewFailure) {
                sourceStatus.failed(IndexerProgressStage.ANALYSIS, node.name)
            }
        }

        // Publishes the pending analyzed snapshot under a new generation if it differs from the stored one.
        fun publishFactual(): Boolean {
            // True only when a store write happened. Callers use it to decide whether to commit
            // the publication clock.
            var published = false
            synchronized(catalogLock) {
                val pending = analyzed
                if (pending != null) {
                    // Compared with the stored snapshot, not the scan result, so content already
                    // written is not written again.
                    val current = store.read()
                    if (current == null || !pending.hasSameContentAs(current)) {
                        published = true
                    }
                    if (published) {
                        // The generation is drawn at publish time, so each write gets the next
                        // library generation, not the scan's.
                        store.publish(
                            pending.copy(generation = store.nextLibraryGeneration()),
                            cancellation,
                        )
                    }
                    // Cleared even when nothing was written, so the next markFailedL2 rebuilds
                    // from the store.
                    analyzed = null
                }
            }
            return published
        }

        Log.i(TAG, "stage_start stage=L2")
        // Whatever the analysis throws comes back as a value, so the pass still does the final
        // publication and clean-up.
        val analysisFailure = runOptionalCuetreeAnalysis(signal) {
            val analysis = AndroidCuetreeAnalysisPipeline(context, store, status, clock)
            analysis.run(
                scanned,
                replayGains,
                mediaHints,
                sourceMedia,
                signal,
                publication,
                progress,
                ::publishFactual,
                ::markFailedL2,
                acquisitionGuard as? AndroidScanAcquisitionGuard,
                sourceStatus,
            )
        }
        // Only the exception's type name is logged.
        if (analysisFailure != null) {
            Log.w(TAG, "optional_analysis_failed type=${analysisFailure.javaClass.simpleName}")
        }
        cancellation.check()
        // Final flush of any pending analysis or failure flags. The clock commits only if
        // something was written.
        if (publishFactual()) {
            publication.committed()
        }
        // Runs after the final publication, so the projection reflects the last stored snapshot.
        store.refreshProjection(cancellation)
        (acquisitionGuard as? AndroidScanAcquisitionGuard)?.clearStage("L2")
        // Albums without sources are left out of every album count.
        store.read()?.let { catalog ->
            val albums = catalog.albums.filter { it.sources.isNotEmpty() }
            Log.i(
                TAG,
                "catalog_summary format=12 media=${catalog.nodes.count { it.mediaId != null }} " +
                    "duration_known=${catalog.nodes.count { node ->
                        node.sourceEvidence["cuetree.durationUs"]
                            ?.singleOrNull()
                            ?.toLongOrNull()
                            ?.let { it > 0L } == true
                    }} " +
                    "albums=${albums.size} ordinary=${albums.count { it.kind == AlbumKind.ORDINARY }} " +
                    "explicit=${albums.count { it.kind == AlbumKind.EXPLICIT }} " +
                    "artist_singles=${albums.count { it.kind == AlbumKind.ARTIST_SINGLES }} " +
                    "global_singles=${albums.filter { it.kind == AlbumKind.SINGLES }.sumOf { it.sources.size }}",
            )
        }
        // Elapsed time covers discovery, scan and analysis together.
        Log.i(TAG, "pipeline_complete elapsed_ms=${clock() - startedMillis}")
        // Status is cleared only on normal completion. A thrown cancellation skips this.
        sourceStatus.clear()
    }

    private companion object {
        const val TAG = "RiffCuetree"

        /** Identity flag marking media whose L2 analysis failed. */
        const val FAILED_L2_FLAG = 0x400
    }
}

/**
 * Runs the optional analysis stage. A failure comes back as the value, so the pass can still
 * finish; a failure of a cancelled pass is rethrown.
 */
internal inline fun runOptionalCuetreeAnalysis(signal: CancellationSignal, analysis: () -> Unit): Exception? =
    try {
        analysis()
        null
    } catch (error: Exception) {
        if (signal.cancelled) throw error
        error
    }
