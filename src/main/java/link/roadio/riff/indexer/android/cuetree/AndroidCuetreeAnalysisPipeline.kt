/*
 * Runs the second-level analysis pass over a cuetree snapshot, measuring loudness-based ReplayGain
 * and AI audio features for each media item and keeping the results as analysis records. First it
 * pairs each media id with its stored record and applies observed metadata. It queues only the
 * items whose gain or AI evidence is out of date, then shuffles that queue in hint and directory
 * cohorts. Queued items go through a bounded decode pipeline: isolated items run one at a time and
 * the rest in parallel, and each finished item updates the shared record map. Records are
 * published periodically through a worker that can run in the background, and once more, forced,
 * at the end.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.Context
import android.media.MediaCodec
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import link.roadio.cuetree.AcquisitionMode
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.Flags
import link.roadio.cuetree.MediaId
import link.roadio.cuetree.Node
import link.roadio.cuetree.NodeKind
import link.roadio.cuetree.Snapshot
import link.roadio.riff.indexer.android.level2.AndroidAudioExcerptDecoder
import link.roadio.riff.indexer.android.level2.DecodedLevel2Audio
import link.roadio.riff.indexer.android.level2.Level2AudioFeatures
import link.roadio.riff.indexer.android.level2.Level2ModelPackage
import link.roadio.riff.indexer.android.level2.fullLoudnessAnalysisStatus
import link.roadio.riff.indexer.android.process.IndexerProgressReporter
import link.roadio.riff.indexer.android.process.IndexerProgressStage
import link.roadio.riff.indexer.android.process.IndexerSourceStatus
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.analysis.AiSourceFeatures
import link.roadio.riff.indexer.core.analysis.AnalysisGainSource
import link.roadio.riff.indexer.core.analysis.AnalysisGenre
import link.roadio.riff.indexer.core.analysis.AnalysisRecord
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.analysis.AnalysisState
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptObserver
import link.roadio.riff.indexer.core.media.MediaId as CoreMediaId
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.indexer.core.pipeline.BoundedPublicationWorker
import link.roadio.riff.indexer.core.pipeline.PipelinePublicationClock
import link.roadio.riff.indexer.core.pipeline.processBoundedPipeline
import link.roadio.riff.indexer.core.replaygain.ReplayGainMath
import link.roadio.riff.indexer.level1.Level1ReplayGainMetadata
import link.roadio.riff.shared.config.AndroidProjectConfiguration

/**
 * Holds no per-run state in fields; everything a run needs lives in locals of run. elapsed is the
 * millisecond clock behind every timing and duration, and it can be swapped out, for example in
 * tests.
 */
internal class AndroidCuetreeAnalysisPipeline(
    private val context: Context,
    private val store: AndroidCuetreeStore,
    private val status: (String) -> Unit,
    private val elapsed: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Runs to completion on the caller and rethrows cancellation. Any source that fails or is
    // quarantined goes into a set shared by every later step of the run, so it is never tried
    // again in this run, and it is reported through markFailedSource.
    fun run(
        snapshot: Snapshot,
        observedGain: Map<Pair<MediaId?, String>, Level1ReplayGainMetadata>,
        observedHints: Map<Pair<MediaId?, String>, Long>,
        admittedSources: Map<Pair<MediaId?, String>, SourceMedia>,
        cancellation: CancellationSignal,
        publicationClock: PipelinePublicationClock,
        progressReporter: IndexerProgressReporter,
        publishFactual: () -> Boolean,
        markFailedSource: (Node) -> Unit = {},
        acquisitionGuard: AndroidScanAcquisitionGuard? = null,
        sourceStatus: IndexerSourceStatus? = null,
    ) {
        // Falls back to a status built from the reporter when the caller gives none, so the
        // progress and suspect calls below always have a target.
        val sourceStatus = sourceStatus ?: IndexerSourceStatus(progressReporter, status)
        // Starts from the records last stored, or an empty list when nothing has been stored yet.
        val previous = store.readAnalysis()?.records.orEmpty()
        val previousRecords = previous.associateBy(AnalysisRecord::mediaId)
        // Only MEDIA and FRAGMENT nodes are analysed; all other node kinds are ignored.
        val mediaIndices = snapshot.nodes.indices.filter { index ->
            snapshot.nodes[index].kind == NodeKind.MEDIA || snapshot.nodes[index].kind == NodeKind.FRAGMENT
        }
        // Several nodes can share one id, so each group collects every node that stands for the
        // same media item.
        val mediaSources = mediaIndices.groupBy { snapshot.nodes[it].id }
        val player = CuetreePlayerProjection.build(snapshot, AndroidCuetreeGenres.load(context)) { false }
        // An item counts as automatic when the node, or an album that lists it as a track, has
        // exactly one automaticBook value and that value is "1". Automatic items get gain analysis
        // only and never AI evidence.
        val automaticMediaIds = buildSet {
            player.nodes.forEach { node -> if (node.attributes["automaticBook"]?.singleOrNull() == "1") add(node.id) }
            player.albums.filter { it.attributes["automaticBook"]?.singleOrNull() == "1" }
                .forEach { addAll(it.tracks) }
        }
        // A concurrent set, because the decode stage, the finishing stage and the candidate filter
        // all add to it while a run is in progress.
        val failedSources = ConcurrentHashMap.newKeySet<Pair<MediaId?, String>>()
        val sourceFeatures = LinkedHashMap<MediaId, AiSourceFeatures>()
        val revisions = LinkedHashMap<MediaId, String>()
        val genres = AndroidCuetreeGenres.load(context)
        val records = LinkedHashMap<MediaId, AnalysisRecord>()
        val queue = ArrayList<Pair<MediaId, List<Int>>>()
        // Physical sources are keyed by parent id and node name. The observed-metadata maps and
        // admittedSources use the same key.
        fun sourceKey(source: Node): Pair<MediaId?, String> = source.parentId to source.name
        // Applies observed ReplayGain metadata and decoder hints to a record. The containsKey flag
        // is passed separately, so an entry that is present with a null value can be told apart
        // from one that is absent. Fragment representatives also fold in the gain evidence from
        // their own attributes.
        fun observe(record: AnalysisRecord, owner: Int, sourceIndex: Int): AnalysisRecord {
            val source = snapshot.nodes[sourceIndex]
            val locator = source.parentId to source.name
            val representative = snapshot.nodes[owner]
            val updated = reconcileAnalysisSource(
                record,
                representative.kind,
                observedGain[locator],
                observedGain.containsKey(locator),
                observedHints[locator],
                GAIN_REVISION,
            )
            return if (representative.kind == NodeKind.FRAGMENT) {
                reconcileFragmentGain(
                    updated,
                    AndroidCuetreeSourceEvidence.gain(representative.attributes),
                    GAIN_REVISION,
                )
            } else updated
        }
        // Identity flag 0x400 keeps a source out of decoding.
        fun sourceCandidates(sources: List<Int>): List<Pair<Int, Int>> =
            sources.filter { snapshot.nodes[it].playable }.flatMap { sourceIndex ->
                val representative = snapshot.nodes[sourceIndex]
                // A fragment is expanded to its base sources. Any other playable node is its own
                // physical source.
                val base = if (representative.kind == NodeKind.FRAGMENT) snapshot.baseSources(representative) else listOf(sourceIndex)
                // Keeps only physical sources that are playable, unflagged, not failed earlier and
                // admitted with a locator. A source in QUARANTINE mode is recorded as failed and
                // reported right here, before any decode is tried.
                val physicalSources = base.filter { index ->
                    val source = snapshot.nodes[index]
                    val locator = sourceKey(source)
                    if (!source.playable || (source.identityFlags and Flags.FAILEDL2) != 0 || locator in failedSources) {
                        return@filter false
                    }
                    val path = admittedSources[locator]?.locator ?: return@filter false
                    if (acquisitionGuard?.modeForL2(source, path, representative.span) == AcquisitionMode.QUARANTINE) {
                        failedSources += locator
                        markFailedSource(source)
                        return@filter false
                    }
                    true
                }
                // Each candidate is a pair of the representative index and the physical source
                // index. One representative can produce several pairs.
                physicalSources.map { sourceIndex to it }
            }
        // Reports RETRYABLE_FAILURE while any candidate source has not failed and is not flagged,
        // so another source can still be tried later. Only when every candidate is used up does
        // the error itself decide the state, through errorState.
        fun sourceFailureState(failure: Throwable?, candidates: List<Pair<Int, Int>>): AnalysisState =
            if (
                candidates.any { (_, sourceIndex) ->
                    val source = snapshot.nodes[sourceIndex]
                    sourceKey(source) !in failedSources && (source.identityFlags and Flags.FAILEDL2) == 0
                }
            ) {
                AnalysisState.RETRYABLE_FAILURE
            } else {
                errorState(failure)
            }
        // Takes the first observed hint among the item's physical sources, in order, then the
        // stored decoderHint. Items with neither both get Long.MAX_VALUE and so end up in the same
        // cohort.
        fun sourceOrder(entry: Pair<MediaId, List<Int>>): Long =
            entry.second.asSequence().flatMap { index ->
                val source = snapshot.nodes[index]
                (if (source.kind == NodeKind.FRAGMENT) snapshot.baseSources(source) else listOf(index)).asSequence()
            }.mapNotNull { index -> observedHints[sourceKey(snapshot.nodes[index])] }.firstOrNull()
                ?: records.getValue(entry.first).decoderHint
                ?: Long.MAX_VALUE
        // Uses the parent id of the first physical source of the first representative that has
        // one. Items with no physical source all share the null directory group.
        fun directoryFor(entry: Pair<MediaId, List<Int>>): MediaId? =
            entry.second.firstNotNullOfOrNull { index ->
                val representative = snapshot.nodes[index]
                val physical = if (representative.kind == NodeKind.FRAGMENT) snapshot.baseSources(representative) else listOf(index)
                physical.firstOrNull()?.let { snapshot.nodes[it].parentId }
            }
        // Goes through media ids in hi, then lo order, so records are created and inserted into
        // the map in a fixed order.
        mediaSources.entries.sortedWith(
            compareBy<Map.Entry<MediaId, List<Int>>>({ it.key.hi }, { it.key.lo }),
        ).forEach { (key, sources) ->
            // Sources carrying identity flag 4 may reuse the record stored under the bare id.
            val sharesBase = key.lo != null && sources.any { (snapshot.nodes[it].identityFlags and Flags.SHRT) != 0 }
            // A record stored under the full id comes first. Only when there is none, and the key
            // has a lo part, is the record under the bare hi id used.
            var current = previousRecords[key] ?: if (sharesBase) previousRecords[MediaId(key.hi)] else null
            // A reused record keeps its own mediaId, so results from then on are stored under that
            // id and not under the snapshot key.
            val mediaId = current?.mediaId ?: key
            if (current == null) current = AnalysisRecord(mediaId)
            // For automatic items any AI evidence is reset to PENDING with no revision, even when
            // a stored record is reused.
            if (key in automaticMediaIds) current = current.withoutAi(AnalysisState.PENDING, null)
            records[mediaId] = current
            // When an item has no usable source, it keeps its record but gets no features, no
            // revision and no queue entry.
            val candidate = sourceCandidates(sources).firstOrNull() ?: return@forEach
            records[mediaId] = observe(records.getValue(mediaId), candidate.first, candidate.second)
            val source = if (key in automaticMediaIds) {
                AiSourceFeatures()
            } else {
                AiSourceFeatures.read(snapshot.nodes[candidate.first].attributes, genres)
            }
            // The AI revision combines the source features with a fixed model tag, so a change to
            // either makes needsAi report stale evidence.
            val revision = source.revision("riff-level2-efficientat-muse-v5", RevisionHashFunction)
            sourceFeatures[mediaId] = source
            revisions[mediaId] = revision
            if (key !in automaticMediaIds) records[mediaId] = source.reconcile(records.getValue(mediaId), revision)
            // Because && binds tighter than ||, an item is queued when its gain is stale, or when
            // it is not automatic and its AI evidence is stale.
            if (
                records.getValue(mediaId).needsGain(GAIN_REVISION) ||
                key !in automaticMediaIds && records.getValue(mediaId).needsAi(revisions.getValue(mediaId))
            ) {
                queue += mediaId to sources
            }
        }
        // Items sharing a decoder hint and a directory are processed in random order.
        val byHint = queue.groupBy(::sourceOrder)
        // The hint cohorts are shuffled, then the directory groups within each cohort, then the
        // items within each group. Each hint cohort stays contiguous, and so does each directory
        // group inside it.
        val offsetModeled = byHint.values.shuffled().flatMap { exposureCohort ->
            exposureCohort.groupBy(::directoryFor).values.shuffled().flatMap { directoryCohort ->
                directoryCohort.shuffled()
            }
        }
        queue.clear()
        queue += offsetModeled

        // published starts as the previous records, so an unchanged result leads to no new
        // snapshot being written.
        var published = previous
        // Generation number for the first snapshot. Every later publication adds publishedCount to
        // it.
        val snapshotRevision = store.nextAnalysisGeneration()
        val analysisStartedAtMs = elapsed()
        var publishedCount = 0
        var publicationWorker: BoundedPublicationWorker? = null
        val publicationMs = AtomicLong()
        var analysisDone = 0
        var prepareMs = 0L
        var decoded = 0
        var decodeMs = 0L
        var aiProcessed = 0
        var frontendMs = 0L
        var inferenceMs = 0L
        var modelPackage: Level2ModelPackage? = null
        fun progress() {
            sourceStatus.observe(IndexerProgressStage.ANALYSIS, analysisDone.toLong(), queue.size.toLong())
        }
        // Each mean is a total divided by its count. Counts are forced to at least 1, so a run
        // with no decodes or no AI work logs 0 and does not divide by zero.
        fun logAnalysisTiming() {
            if (analysisDone == 0) return
            Log.i(
                "RiffAnalysis",
                "analysis_timing_summary completed=$analysisDone mean_prepare_ms=${prepareMs / analysisDone} decoded=$decoded mean_decode_ms=${decodeMs / decoded.coerceAtLeast(1)} ai=$aiProcessed mean_frontend_ms=${frontendMs / aiProcessed.coerceAtLeast(1)} mean_inference_ms=${inferenceMs / aiProcessed.coerceAtLeast(1)} publication_ms=${publicationMs.get()} elapsed_ms=${elapsed() - analysisStartedAtMs}",
            )
        }
        // Publishes only when forced or when the clock says it is due, and skips when a worker
        // exists that cannot take the job. Records are sorted by id so they can be compared with
        // the last publication. A changed list becomes a new snapshot, which runs on the worker
        // or, when there is none, inline. An unchanged list only commits the clock if
        // publishFactual reports that it published something.
        fun publish(force: Boolean) {
            if (!force && !publicationClock.due()) return
            val worker = publicationWorker
            if (worker != null && !worker.available(force)) return
            val values = records.values.sortedWith(
                compareBy<AnalysisRecord>({ it.mediaId.hi }, { it.mediaId.lo }),
            )
            if (values != published) {
                cancellation.ensureAvailable()
                // addExact throws ArithmeticException rather than letting the generation number
                // wrap around.
                val analysis = AnalysisSnapshot(Math.addExact(snapshotRevision, publishedCount.toLong()), values)
                val task = {
                    val started = elapsed()
                    try {
                        publishFactual()
                        store.publishAnalysis(analysis, Cancellation { cancellation.cancelled })
                        publicationClock.committed()
                    } finally {
                        publicationMs.addAndGet(elapsed() - started)
                    }
                    Unit
                }
                if (worker != null) worker.submit(task) else task()
                // published and publishedCount advance as soon as the task is handed off, before a
                // task on the worker has necessarily finished.
                published = values
                publishedCount += 1
            } else if (publishFactual()) {
                publicationClock.committed()
            }
        }
        // No publication worker exists yet, so this forced publication runs inline before the
        // decoder run is closed.
        if (queue.isEmpty()) {
            publish(true)
            acquisitionGuard?.finishDecoderRun()
            return
        }
        // The model is loaded only if some queued item that is not automatic still needs AI
        // evidence. If loading fails, the failure is logged and AI work is switched off for this
        // run, because aiNeeded below requires a loaded package.
        val aiWanted = queue.any { (media, sources) ->
            sources.none { snapshot.nodes[it].id in automaticMediaIds } &&
                records.getValue(media).needsAi(revisions.getValue(media))
        }
        modelPackage = if (aiWanted) {
            runCatching { Level2ModelPackage.load(context) }
                .onFailure { failure -> Log.w("RiffAnalysis", "AI model unavailable", failure) }
                .getOrNull()
        } else {
            null
        }
        // Each call opens its own decoder and closes the model package when it ends. A later call
        // that still has AI work loads the package again, and there a load failure is thrown
        // rather than caught.
        fun runQueued(
            work: List<AnalysisWork>,
            depth: Int,
        ) {
            if (work.isEmpty()) return
            if (work.any(AnalysisWork::aiNeeded) && modelPackage == null) {
                modelPackage = Level2ModelPackage.load(context)
            }
            try {
                AndroidAudioExcerptDecoder(context, onBatchSizeChanged = sourceStatus::setAnalysisBatchSize).use { decoder ->
                    processBoundedPipeline(
                        work,
                        depth,
                        cancellation,
                        "RiffCuetreeDecode",
                        { item, scopedCancellation ->
                            val prepareStarted = elapsed()
                            // prepared carries the decoder hint chosen for the source that is
                            // being tried, so a failed attempt still records that hint.
                            var prepared = item.record
                            var attempt: DecodeAttempt? = null
                            var failure: Throwable? = null
                            if (item.gainNeeded || item.aiNeeded) {
                                // Tries candidates in order and stops at the first successful
                                // decode. A source with no admitted media or no hint is skipped
                                // and is not marked as failed.
                                sourceLoop@ for ((owner, sourceIndex) in item.candidates) {
                                    scopedCancellation.ensureAvailable()
                                    val representative = snapshot.nodes[owner]
                                    val source = snapshot.nodes[sourceIndex]
                                    val sourceId = sourceKey(source)
                                    if (sourceId in failedSources) continue
                                    val media = admittedSources[sourceId] ?: continue
                                    val hint = observedHints[sourceKey(source)] ?: prepared.decoderHint ?: continue
                                    prepared = prepared.copy(decoderHint = hint)
                                    val mode = acquisitionGuard?.modeForL2(source, media.locator, representative.span)
                                        ?: AcquisitionMode.NORMAL
                                    if (mode == AcquisitionMode.QUARANTINE) {
                                        failedSources += sourceId
                                        markFailedSource(source)
                                        continue
                                    }
                                    val acquisition = acquisitionGuard?.beginL2(source, media.locator, representative.span, mode)
                                    val attemptObserver = acquisition?.let { acquisitionGuard?.decoderAttempts(it) }
                                        ?: DecoderAttemptObserver.NONE
                                    // A suspect entry opens only for ISOLATED mode on a first
                                    // attempt, not on a decoder retry.
                                    if (
                                        mode == AcquisitionMode.ISOLATED &&
                                        acquisitionGuard?.isDecoderRetry(source, media.locator, representative.span) != true
                                    ) {
                                        sourceStatus.beginSuspect(IndexerProgressStage.ANALYSIS, source.name)
                                    }
                                    try {
                                        val audio = decoder.decode(
                                            media,
                                            hint,
                                            item.gainNeeded,
                                            item.aiNeeded,
                                            scopedCancellation,
                                            representative.span,
                                            attemptObserver,
                                        )
                                        var fullTrackFailure: Throwable? = null
                                        // A full-track loudness pass runs only when gain is
                                        // needed, the excerpt gave no integrated loudness, and the
                                        // item is not automatic.
                                        val loudness = if (
                                            item.gainNeeded &&
                                            audio.integratedLufs == null &&
                                            representative.id !in automaticMediaIds
                                        ) {
                                            sourceStatus.setFullLoudness(fullLoudnessAnalysisStatus(media.relativePath))
                                            try {
                                                val loudnessObserver = acquisition?.let { acquisitionGuard?.decoderAttempts(it) }
                                                    ?: DecoderAttemptObserver.NONE
                                                requireNotNull(
                                                    decoder.decodeFullLoudness(
                                                        media,
                                                        hint,
                                                        scopedCancellation,
                                                        representative.span,
                                                        loudnessObserver,
                                                    ).integratedLufs,
                                                ) { "Integrated loudness is unavailable" }
                                            } catch (loudnessFailure: Throwable) {
                                                scopedCancellation.ensureAvailable()
                                                // Cancellation and an unavailable scan journal stop
                                                // the whole run. Any other loudness failure is kept
                                                // and the excerpt result is still used, so the
                                                // failure later decides the gain state.
                                                if (loudnessFailure is CancellationException || loudnessFailure is ScanJournalUnavailable) {
                                                    throw loudnessFailure
                                                }
                                                fullTrackFailure = loudnessFailure
                                                null
                                            } finally {
                                                // The full-loudness status is cleared on every path,
                                                // success or failure.
                                                sourceStatus.setFullLoudness(null)
                                            }
                                        } else {
                                            null
                                        }
                                        // A successful attempt keeps the acquisition token and the
                                        // physical source. The finishing stage ends both in its
                                        // finally block.
                                        attempt = DecodeAttempt(
                                            work = item,
                                            record = prepared,
                                            decoded = audio,
                                            fullTrackLufs = loudness,
                                            fullTrackFailure = fullTrackFailure,
                                            physical = source,
                                            token = acquisition,
                                        )
                                        break@sourceLoop
                                    } catch (throwable: Throwable) {
                                        // On a failed decode no attempt carries the token, so the
                                        // acquisition and the suspect entry are closed here. The
                                        // source is then marked failed and the loop moves on to
                                        // the next candidate.
                                        scopedCancellation.ensureAvailable()
                                        if (throwable is CancellationException || throwable is ScanJournalUnavailable) throw throwable
                                        if (acquisition != null) acquisitionGuard?.finishL2(acquisition)
                                        sourceStatus.endSuspect(IndexerProgressStage.ANALYSIS, source.name)
                                        failedSources += sourceId
                                        markFailedSource(source)
                                        failure = throwable
                                    }
                                }
                            }
                            (attempt ?: DecodeAttempt(work = item, record = prepared, failure = failure))
                                .copy(prepareMillis = elapsed() - prepareStarted)
                        },
                    ) { attempt: DecodeAttempt ->
                        try {
                            // Runs the finishing stage on each attempt. It updates the shared
                            // record map and counters, and publishes.
                            cancellation.ensureAvailable()
                            val item = attempt.work
                            var current = attempt.record
                            val decodedAudio = attempt.decoded
                            prepareMs += attempt.prepareMillis
                            // No decoded audio means every candidate failed or none could be
                            // tried. With no failure at all, errorState gives RETRYABLE_FAILURE,
                            // and the log reports SOURCE_UNAVAILABLE.
                            if (decodedAudio == null) {
                                if (item.gainNeeded || item.aiNeeded) {
                                    val state = errorState(attempt.failure)
                                    if (item.gainNeeded) {
                                        current = current.copy(
                                            gainState = state,
                                            gainSource = AnalysisGainSource.NONE,
                                            trackGainQ8 = null,
                                            trackPeak = null,
                                            gainRevision = GAIN_REVISION,
                                        )
                                    }
                                    if (item.aiNeeded) {
                                        current = item.sourceFeatures.finish(
                                            current.withoutAi(state, item.aiRevision),
                                            state,
                                            item.aiRevision,
                                        )
                                    }
                                    Log.w(
                                        "RiffAnalysis",
                                        "analysis_failed type=${attempt.failure?.javaClass?.simpleName ?: "SOURCE_UNAVAILABLE"}",
                                    )
                                }
                            } else {
                                decoded += 1
                                decodeMs += decodedAudio.decodeMillis
                                if (item.gainNeeded) {
                                    // ReplayGain targets a reference loudness of -18 LUFS.
                                    val measurement = runCatching {
                                        (decodedAudio.integratedLufs ?: attempt.fullTrackLufs)?.let { ReplayGainMath.q8(-18.0 - it) }
                                    }
                                    // For example, an integrated loudness of -14 LUFS passes -4.0
                                    // to q8. When neither the excerpt nor the full-track pass gave
                                    // a value and nothing failed, the gain is recorded as
                                    // COMPLETED_NO_RESULT.
                                    current = if (attempt.fullTrackFailure == null && measurement.isSuccess) {
                                        if (measurement.getOrNull() != null) {
                                            current.copy(
                                                gainState = AnalysisState.AVAILABLE,
                                                gainSource = AnalysisGainSource.MEASURED,
                                                trackGainQ8 = requireNotNull(measurement.getOrNull()),
                                                trackPeak = null,
                                                gainRevision = GAIN_REVISION,
                                            )
                                        } else {
                                            current.copy(
                                                gainState = AnalysisState.COMPLETED_NO_RESULT,
                                                gainSource = AnalysisGainSource.NONE,
                                                trackGainQ8 = null,
                                                trackPeak = null,
                                                gainRevision = GAIN_REVISION,
                                            )
                                        }
                                    } else {
                                        // A gain failure blames the physical source before the
                                        // state is chosen. That source is then already in
                                        // failedSources, so it no longer counts as a remaining
                                        // candidate.
                                        cancellation.ensureAvailable()
                                        attempt.physical?.let { source ->
                                            failedSources += sourceKey(source)
                                            markFailedSource(source)
                                        }
                                        current.copy(
                                            gainState = sourceFailureState(
                                                attempt.fullTrackFailure ?: measurement.exceptionOrNull(),
                                                item.candidates,
                                            ),
                                            gainSource = AnalysisGainSource.NONE,
                                            trackGainQ8 = null,
                                            trackPeak = null,
                                            gainRevision = GAIN_REVISION,
                                        )
                                    }
                                }
                                if (item.aiNeeded) {
                                    // Audio that is not usable for AI completes the evidence with
                                    // no result, and does not count as a failure.
                                    if (!decodedAudio.aiUsable) {
                                        current = item.sourceFeatures.finish(
                                            current.withoutAi(AnalysisState.COMPLETED_NO_RESULT, item.aiRevision),
                                            AnalysisState.COMPLETED_NO_RESULT,
                                            item.aiRevision,
                                        )
                                    } else {
                                        var frontEndMilliseconds = 0L
                                        var inferenceMilliseconds = 0L
                                        val ai = runCatching {
                                            val featureStart = elapsed()
                                            val features = Level2AudioFeatures.computeLogMel(decodedAudio.pcm)
                                            frontEndMilliseconds = elapsed() - featureStart
                                            val raw = requireNotNull(modelPackage).infer(features)
                                            inferenceMilliseconds = raw.inferenceMillis
                                            requireNotNull(modelPackage).postprocess(
                                                CoreMediaId(item.key.hi, item.key.lo ?: 0L, item.key.lo != null),
                                                raw,
                                            ).record
                                        }
                                        // Timing counters grow only when inference reported a
                                        // positive duration, so failed or zero-length runs do not
                                        // skew the means.
                                        if (inferenceMilliseconds > 0) {
                                            aiProcessed += 1
                                            frontendMs += frontEndMilliseconds
                                            inferenceMs += inferenceMilliseconds
                                        }
                                        val aiFailure = ai.exceptionOrNull()
                                        if (aiFailure != null) {
                                            cancellation.ensureAvailable()
                                            if (aiFailure is CancellationException || aiFailure is ScanJournalUnavailable) throw aiFailure
                                            attempt.physical?.let { source ->
                                                failedSources += sourceKey(source)
                                                markFailedSource(source)
                                            }
                                            // As with gain, the failing source is marked first, so
                                            // the state is retryable only while another untried
                                            // candidate remains.
                                            val state = sourceFailureState(aiFailure, item.candidates)
                                            current = item.sourceFeatures.finish(
                                                current.withoutAi(state, item.aiRevision),
                                                state,
                                                item.aiRevision,
                                            )
                                        } else {
                                            val record = ai.getOrThrow()
                                            current = item.sourceFeatures.finish(
                                                current.copy(
                                                    aiState = AnalysisState.AVAILABLE,
                                                    pte = record.pte,
                                                    pteConfidence = record.pteConfidence,
                                                    arousal = record.arousal,
                                                    arousalConfidence = record.arousalConfidence,
                                                    valence = record.valence,
                                                    valenceConfidence = record.valenceConfidence,
                                                    genres = record.genres.map { AnalysisGenre(it.genreId, it.confidence) }
                                                        .sortedBy { it.genreId },
                                                    modelRevision = item.aiRevision,
                                                ),
                                                AnalysisState.AVAILABLE,
                                                item.aiRevision,
                                            )
                                        }
                                    }
                                }
                            }
                            // Results are stored under the work key, which is the record's own
                            // mediaId, after the record has been validated.
                            records[item.key] = current.validate()
                            analysisDone += 1
                            progress()
                            publish(false)
                            // A timing summary is logged after every 50 finished items.
                            if (analysisDone % 50 == 0) {
                                logAnalysisTiming()
                            }
                        } finally {
                            // Always ends the acquisition and the suspect entry for the source
                            // that decoded, even when finishing throws or is cancelled.
                            attempt.token?.let { acquisitionGuard?.finishL2(it) }
                            attempt.physical?.let { sourceStatus.endSuspect(IndexerProgressStage.ANALYSIS, it.name) }
                        }
                    }
                }
            } finally {
                // Clearing the reference lets the next runQueued call reload the model when it has
                // AI work.
                modelPackage?.close()
                modelPackage = null
            }
        }
        // Built after the model load, so aiNeeded already reflects whether a model is available.
        val preparedWork = queue.map { (media, sources) ->
            val record = records.getValue(media)
            // Stable sort by the guard's L2 mode, in enum declaration order. Candidates with no
            // mode, because there is no guard or the source is not admitted, sort first.
            val candidates = sourceCandidates(sources).sortedBy { (owner, sourceIndex) ->
                val source = snapshot.nodes[sourceIndex]
                admittedSources[sourceKey(source)]?.let {
                    acquisitionGuard?.modeForL2(source, it.locator, snapshot.nodes[owner].span)
                }
            }
            // An item is isolated when any of its candidates would be acquired in ISOLATED mode.
            val isolated = candidates.any { (owner, sourceIndex) ->
                val representative = snapshot.nodes[owner]
                val source = snapshot.nodes[sourceIndex]
                val sourceMedia = admittedSources[sourceKey(source)]
                sourceMedia != null &&
                    acquisitionGuard?.modeForL2(source, sourceMedia.locator, representative.span) == AcquisitionMode.ISOLATED
            }
            val representative = candidates.firstOrNull()?.let { snapshot.nodes[it.first] }
            AnalysisWork(
                key = media,
                record = record,
                candidates = candidates,
                isolated = isolated,
                sourceFeatures = sourceFeatures.getValue(media),
                aiRevision = revisions.getValue(media),
                gainNeeded = record.needsGain(GAIN_REVISION),
                aiNeeded = representative != null &&
                    representative.id !in automaticMediaIds &&
                    record.needsAi(revisions.getValue(media)) &&
                    modelPackage != null,
            )
        }
        val worker = BoundedPublicationWorker("RiffCuetreePublish")
        publicationWorker = worker
        try {
            progress()
            // Each isolated item runs alone with depth 1. Waiting on the worker before and after
            // keeps publication from overlapping its decode.
            preparedWork.filter(AnalysisWork::isolated).forEach { work ->
                worker.await()
                runQueued(listOf(work), depth = 1)
                worker.await()
            }
            val remainingWork = preparedWork.filterNot(AnalysisWork::isolated)
            val parallelConfig = AndroidProjectConfiguration.load(context).snapshot
            // The pipeline depth for non-isolated items comes from the project configuration key
            // indexer.pipelineDepth.
            val parallelDepth = parallelConfig.number("indexer.pipelineDepth").toInt()
            runQueued(remainingWork, depth = parallelDepth)
            // The forced publication and the wait make sure the final records are stored before
            // the decoder run is finished and the status cleared.
            publish(true)
            worker.await()
            logAnalysisTiming()
            acquisitionGuard?.finishDecoderRun()
            sourceStatus.clear()
        } finally {
            modelPackage?.close()
            worker.close()
        }
    }

    // Returns RETRYABLE_FAILURE for a null error, an IOException, a SecurityException, or a
    // MediaCodec.CodecException that is transient or recoverable. Any other error gives
    // DETERMINISTIC_FAILURE; for example, an IllegalStateException is deterministic, but a
    // recoverable codec exception is retryable.
    private fun errorState(error: Throwable?): AnalysisState {
        if (
            error != null &&
            error !is IOException &&
            error !is SecurityException &&
            (error !is MediaCodec.CodecException || !error.isTransient && !error.isRecoverable)
        ) {
            return AnalysisState.DETERMINISTIC_FAILURE
        }
        return AnalysisState.RETRYABLE_FAILURE
    }

    // One queued media item, with its starting record, its ordered (representative, physical
    // source) candidates and the flags that choose isolated running, gain work and AI work.
    private data class AnalysisWork(
        val key: MediaId,
        val record: AnalysisRecord,
        val candidates: List<Pair<Int, Int>>,
        val isolated: Boolean,
        val sourceFeatures: AiSourceFeatures,
        val aiRevision: String,
        val gainNeeded: Boolean,
        val aiNeeded: Boolean,
    )

    // Result of the decode stage for one item. decoded is null when every candidate failed.
    // physical and token are set only for the source that decoded.
    private data class DecodeAttempt(
        val work: AnalysisWork,
        val record: AnalysisRecord,
        val decoded: DecodedLevel2Audio? = null,
        val fullTrackLufs: Double? = null,
        val fullTrackFailure: Throwable? = null,
        val failure: Throwable? = null,
        val physical: Node? = null,
        val token: AndroidScanAcquisitionGuard.StageToken? = null,
        val prepareMillis: Long = 0L,
    )

    private companion object {
        /**
         * Revision tag stored with gain results; needsGain compares a record's revision against
         * it, so changing it queues every item for gain again.
         */
        const val GAIN_REVISION =
            "REPLAYGAIN-METADATA-V5/CUEGRAIN-0.1.0/LIBEBUR128-1.2.6-67b33ab-I-W20-R2-V4/PCM-AU-TIMELINE-V1/CUETREE-FILF-V2"
    }
}
