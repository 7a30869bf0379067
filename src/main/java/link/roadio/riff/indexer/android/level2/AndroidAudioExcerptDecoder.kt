/*
 * Chooses where excerpts start for level-two audio analysis and how many bytes each decoded PCM
 * sample takes. Windows are 10 s for the AI excerpt and 20 s for loudness.
 */
package link.roadio.riff.indexer.android.level2

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import link.roadio.cuetree.Span
import link.roadio.riff.indexer.android.replaygain.ReplayGainNativeAnalyzer
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.analysis.pcmSpanFrames
import link.roadio.riff.indexer.core.ipc.reliable.AttemptJournalUnavailable
import link.roadio.riff.indexer.core.ipc.reliable.DECODER_MAX_ACCESS_UNITS
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptLease
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptObserver
import link.roadio.riff.indexer.core.ipc.reliable.DecoderMeasurement
import link.roadio.riff.indexer.core.ipc.reliable.DecoderPlan
import link.roadio.riff.indexer.core.ipc.reliable.DecoderSampleKind
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWork
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWorkPhase
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWorkload
import link.roadio.riff.indexer.core.ipc.reliable.withDecoderAttempt
import link.roadio.riff.indexer.core.model.SourceMedia

internal const val LEVEL2_AI_EXCERPT_US: Long = 10_000_000L
internal const val LEVEL2_LOUDNESS_WINDOW_US: Long = 20_000_000L

internal fun level2RequestedWindowUs(needsLoudness: Boolean): Long =
    if (needsLoudness) LEVEL2_LOUDNESS_WINDOW_US else LEVEL2_AI_EXCERPT_US

fun decoderPcmBytesPerSample(encoding: Int): Int = when (encoding) {
    AudioFormat.ENCODING_PCM_16BIT -> 2
    AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
    AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 4
    else -> throw IllegalArgumentException("Unsupported decoder PCM encoding: $encoding")
}

/** Excerpts centred at a quarter, half and three quarters of the duration. */
fun level2BaseWindowStarts(durationUs: Long): List<Long> {
    require(durationUs > 0L)
    // For durations shorter than one excerpt this is 0, so every start clamps to 0 and the list
    // keeps three equal values.
    val latestStart = maxOf(0L, durationUs - LEVEL2_AI_EXCERPT_US)
    return listOf(0.25, 0.5, 0.75).map {
        ((durationUs * it).toLong() - LEVEL2_AI_EXCERPT_US / 2L).coerceIn(0L, latestStart)
    }
}

/** Up to three starts, each one loudness window later, capped at [latestStartUs]. */
fun level2RetryWindowStarts(initialStartUs: Long, latestStartUs: Long): List<Long> {
    require(initialStartUs >= 0L && latestStartUs >= 0L)
    // For initial 0 and latest 30 s, this gives 0, 20 s and 30 s. Capped duplicates are dropped,
    // so initial and latest both at 50 s give only 50 s.
    return (0 until 3)
        .map { minOf(initialStartUs + it * LEVEL2_LOUDNESS_WINDOW_US, latestStartUs) }
        .distinct()
}

/*
 * Decodes short excerpts, or a whole selected span, of an audio track through MediaCodec. The PCM
 * goes to a native ReplayGain loudness analyzer, to a 32 kHz mono resampler that fills an AI
 * buffer, or to a caller's consumer. Both public entry points go through decodePlanned, which
 * inspects the container once, asks the autotuner for a DecoderPlan, and retries a failed batched
 * plan with one access unit per input. Excerpt windows run on a fixed thread pool; each opens its
 * own MediaExtractor and reuses the codec session cached for its window index. activeHint,
 * activePlan and codecSessions change together, and releaseCodecs clears all three, so a change of
 * container or decoder configuration starts with fresh codecs.
 */

/**
 * Decodes excerpts of the selected audio track for loudness and AI analysis.
 * Each window opens its own extractor; codec sessions are kept per worker
 * until the decoder hint or the decoder configuration changes.
 */
internal class AndroidAudioExcerptDecoder(
    private val context: Context,
    windowWorkerCount: Int = 3,
    private val onBatchSizeChanged: (Int?) -> Unit = {},
) : Closeable {
    // Capped at three because codecSessions has three slots and the AI buffer holds three
    // 10-second slices; a value outside 1..3 fails construction with IllegalArgumentException.
    private val workerCount = windowWorkerCount.also { require(it in 1..3) }
    private val nextLane = AtomicInteger()
    // Each pool thread draws a lane number the first time it asks, wrapping modulo workerCount, so
    // with three workers the first three threads get lanes 0, 1 and 2; the lane only labels
    // DecoderSlot samples and is separate from the window index that picks the cached session.
    private val workerLane = ThreadLocal.withInitial { nextLane.getAndIncrement() % workerCount }
    // The pool size equals workerCount, since the argument has already passed the range check
    // above.
    private val windowExecutor = Executors.newFixedThreadPool(windowWorkerCount)
    // One cached session per window worker (at most three workers).
    private val codecSessions = arrayOfNulls<CodecCallbackSession>(3)
    // The autotuner's callback reports no batch size, the same signal releaseCodecs sends when
    // sessions are dropped.
    private val autotuner = AndroidDecoderAutotuner(context) {
        onBatchSizeChanged(null)
    }
    // Container hint and plan the cached codec sessions were created for; both are null after
    // releaseCodecs, which makes the next decodePlanned treat the source as changed.
    private var activeHint: Long? = null
    private var activePlan: DecoderPlan? = null

    /**
     * Decodes only the requested workloads. Logical windows are decoded in
     * parallel; loudness windows are combined into one measurement and AI
     * windows fill consecutive 10-second, 32 kHz mono slices.
     */
    public fun decode(
        source: SourceMedia,
        decoderHint: Long,
        needsLoudness: Boolean,
        needsAi: Boolean,
        cancellation: CancellationSignal,
        span: Span? = null,
        attempts: DecoderAttemptObserver = DecoderAttemptObserver.NONE,
    ): DecodedLevel2Audio {
        // At least one analysis must be requested; with both false there is nothing to decode, so
        // the call fails with IllegalArgumentException.
        require(needsLoudness || needsAi)
        // The decode lambda activates the plan first, so sessions built for another container or
        // decoder configuration are dropped before any window runs.
        return decodePlanned(
            source = source,
            decoderHint = decoderHint,
            cancellation = cancellation,
            attempts = attempts,
            workload = DecoderWorkload.of(needsLoudness, needsAi),
            phase = DecoderWorkPhase.DECODE,
        ) { plan, input, inspectionNanos, lease ->
            activate(decoderHint, plan)
            decodeUsingPlan(
                source = source,
                primaryPlan = plan,
                needsLoudness = needsLoudness,
                needsAi = needsAi,
                cancellation = cancellation,
                span = span,
                containerDurationUs = input.durationUs,
                inspectionNanos = inspectionNanos,
                attempts = lease,
            )
        }
    }

    /**
     * Decodes every selected span frame for the full-span loudness path, forwarding
     * each buffer first if [pcmConsumer] is supplied.
     */
    public fun decodeFullLoudness(
        source: SourceMedia,
        decoderHint: Long,
        cancellation: CancellationSignal,
        span: Span? = null,
        attempts: DecoderAttemptObserver = DecoderAttemptObserver.NONE,
        pcmConsumer: ((ByteBuffer, Int, Int, DecoderPcmFormat) -> Unit)? = null,
    ): DecodedLevel2Audio = decodePlanned(
        source = source,
        decoderHint = decoderHint,
        cancellation = cancellation,
        attempts = attempts,
        workload = DecoderWorkload.FULL_LOUDNESS,
        phase = DecoderWorkPhase.FULL_DECODE,
    ) { plan, _, inspectionNanos, lease ->
        decodeFullUsingPlan(
            source = source,
            decoderHint = decoderHint,
            plan = plan,
            cancellation = cancellation,
            span = span,
            inspectionNanos = inspectionNanos,
            pcmConsumer = pcmConsumer,
            attempts = lease,
        )
    }

    // Shared driver for both entry points. It drops cached sessions when the container hint
    // changed, inspects the source once, asks the autotuner for a plan sized to the number of
    // logical windows, and runs decode inside withDecoderAttempt so the observer records each
    // attempt. A failed or empty attempt under a batching plan is retried with the same plan at
    // one access unit per input; any other failure is rethrown.
    private fun decodePlanned(
        source: SourceMedia,
        decoderHint: Long,
        cancellation: CancellationSignal,
        attempts: DecoderAttemptObserver,
        workload: DecoderWorkload,
        phase: DecoderWorkPhase,
        decode: (
            DecoderPlan,
            DecoderSourceInput,
            Long,
            DecoderAttemptLease,
        ) -> DecodedLevel2Audio,
    ): DecodedLevel2Audio {
        // True when no container is active or a different hint was active, e.g. activeHint 7 and
        // decoderHint 9.
        val sourceChanged = activeHint?.let { it != decoderHint } ?: true
        if (sourceChanged) releaseCodecs()
        val observer = autotuner.observerFor(source, attempts)
        cancellation.ensureAvailable()
        val input = inspectSource(source)
        var inspectionNanos = input.elapsedNanos
        // Full-span decode is one sequential window; excerpt decode uses one logical window per
        // worker.
        val logicalWindows = if (phase == DecoderWorkPhase.FULL_DECODE) 1 else workerCount
        // The access-unit limit derived during inspection is passed as the conservative maximum
        // for the autotuner's choice.
        var plan: DecoderPlan? = autotuner.select(
            source = source,
            decoderHint = decoderHint,
            cancellation = cancellation,
            attempts = observer,
            workload = workload,
            legacyMaximumAccessUnits = input.legacyMaximumAccessUnits,
            parallelism = logicalWindows,
        )
        // Loops until an attempt returns audio or a failure is rethrown; each retry forces
        // maxAccessUnits to 1.
        while (true) {
            val current = plan!!
            val work = DecoderWork(
                decoderHint = decoderHint,
                codecName = current.codecName,
                api = current.batchApi,
                accessUnits = current.maxAccessUnits,
                phase = phase,
                workload = workload,
                parallelism = logicalWindows,
            )
            try {
                val decoded = withDecoderAttempt(
                    observer,
                    work,
                    DecodedLevel2Audio::timing,
                ) { lease ->
                    try {
                        // A failing decode leaves cached sessions in an unknown state, so every
                        // session is released before the failure reaches the retry logic.
                        decode(current, input, inspectionNanos, lease)
                    } catch (failure: Throwable) {
                        releaseCodecs()
                        throw failure
                    }
                }
                // A null result means the attempt produced no DecodedLevel2Audio; it is retried
                // only when the plan batched input, otherwise check throws and the catch below
                // rethrows it.
                if (decoded != null) return decoded
                check(current.batchesInput) { "Player refused single-AU decoder work" }
            } catch (failure: Throwable) {
                // Cancellation is checked before any retry, so a cancelled request is not decoded
                // again.
                cancellation.ensureAvailable()
                // Batching is only a performance choice; retry with one
                // access unit per input instead of failing.
                if (!current.batchesInput ||
                    failure is CancellationException ||
                    failure is InterruptedException ||
                    failure is AttemptJournalUnavailable
                ) {
                    throw failure
                }
            }
            // Reaching here means a batched attempt failed or returned nothing: sessions are
            // released and the same decoder is retried with one access unit per input.
            releaseCodecs()
            plan = current.copy(maxAccessUnits = 1)
            // Inspection time is already charged to the first attempt, so later attempts report
            // only their own decoding time.
            inspectionNanos = 0L
        }
    }

    // Decodes the whole span as one window in session slot 0 and returns loudness only; no AI
    // buffer is filled, so analysisPcm is empty and aiUsable is false. Sessions are released
    // before, so a fresh unprimed codec is used, and released again afterwards, so no excerpt
    // decode inherits a session left at the end of the stream.
    private fun decodeFullUsingPlan(
        source: SourceMedia,
        decoderHint: Long,
        plan: DecoderPlan,
        cancellation: CancellationSignal,
        span: Span?,
        inspectionNanos: Long,
        pcmConsumer: ((ByteBuffer, Int, Int, DecoderPcmFormat) -> Unit)?,
        attempts: DecoderAttemptLease,
    ): DecodedLevel2Audio {
        // Backdated by the inspection time, so the measurement covers inspection plus decoding; on
        // retries inspectionNanos is zero.
        val startedNanos = SystemClock.elapsedRealtimeNanos() - inspectionNanos
        releaseCodecs()
        // activate runs after the release, so it records the hint and plan without finding any
        // sessions to keep.
        activate(decoderHint, plan)
        return try {
            // An absent span means the whole stream: start 0 and end Long.MAX_VALUE, which
            // appendPcm treats as having no clip end.
            val window = decodeWindow(
                0,
                attempts,
                plan,
                source,
                span?.beginUs ?: 0L,
                span?.endUs ?: Long.MAX_VALUE,
                needsLoudness = true,
                aiDestination = null,
                aiDestinationOffset = 0,
                cancellation = cancellation,
                fullSpan = true,
                pcmConsumer = pcmConsumer,
            )
            val loudness: Double?
            val profile: PcmBufferProfile
            // The analyzer is closed once its LUFS value and profile are copied out; the copied
            // Double is unaffected.
            try {
                profile = window.profile
                loudness = window.integratedLufs
            } finally {
                window.close()
            }
            releaseCodecs()
            // Elapsed time is clamped to at least 1 ns, so the measurement never reports zero.
            val timing = DecoderMeasurement(
                (SystemClock.elapsedRealtimeNanos() - startedNanos).coerceAtLeast(1L),
                profile.processedAudioDurationUs,
            )
            DecodedLevel2Audio(
                pcm = FloatArray(0),
                durationUs = profile.processedAudioDurationUs,
                decodeMillis = timing.elapsedNanos / 1_000_000L,
                integratedLufs = loudness,
                aiUsable = false,
                pcmProfile = profile,
                timing = timing,
            )
        } finally {
            // Runs on every exit, including a failure inside decodeWindow.
            releaseCodecs()
        }
    }

    // Decodes the logical windows in parallel and merges them. The span is clamped to the
    // container duration. Each window starts at a base position from level2BaseWindowStarts
    // shifted by the span start. When loudness is needed it may retry later starts up to
    // retryLimit. It writes AI samples into its own slice of the shared buffer.
    private fun decodeUsingPlan(
        source: SourceMedia,
        primaryPlan: DecoderPlan,
        needsLoudness: Boolean,
        needsAi: Boolean,
        cancellation: CancellationSignal,
        span: Span?,
        containerDurationUs: Long,
        inspectionNanos: Long,
        attempts: DecoderAttemptLease,
    ): DecodedLevel2Audio {
        // Also backdated by the inspection time; the timing below runs from here to the last
        // window's completion.
        val startedNanos = SystemClock.elapsedRealtimeNanos() - inspectionNanos
        val spanBegin = span?.beginUs ?: 0L
        // Example: a span ending at 400 s in a 300 s container is clamped to end at 300 s.
        val spanEnd = (span?.endUs ?: containerDurationUs).coerceAtMost(containerDurationUs)
        val durationUs = spanEnd - spanBegin
        require(durationUs > 0) { "Audio duration is unavailable" }
        // This is the latest start that still leaves a full 10-second window before spanEnd, but
        // it is never before spanBegin: for a 0 to 180 s span it is 170 s; for a 0 to 5 s span it
        // is 0.
        val retryLimit = maxOf(spanBegin, spanEnd - AI_WINDOW_SECONDS * MICROS_PER_SECOND)
        val logicalStartUs = level2BaseWindowStarts(durationUs).map { it + spanBegin }
        // Three 10-second, 32 kHz mono slices; each logical window fills its own.
        val aiAnalysisPcm = if (needsAi) FloatArray(Level2AudioFeatures.PCM_FLOAT_COUNT) else FloatArray(0)
        // Each worker writes only its own index, and the array is read only after every future has
        // been joined.
        val completedNanos = LongArray(logicalStartUs.size)
        val windows = logicalStartUs.mapIndexed { index, requestedStartUs ->
            windowExecutor.submit(Callable {
            // Per-window timing starts when a worker picks the task up, so time spent queued on
            // the pool is excluded.
            val startedNanos = SystemClock.elapsedRealtimeNanos()
            val window = decodeLogicalWindow(
                windowIndex = index,
                attempts = attempts,
                primaryPlan = primaryPlan,
                source = source,
                initialStartUs = requestedStartUs,
                latestStartUs = retryLimit,
                limitEndUs = spanEnd,
                needsLoudness = needsLoudness,
                aiDestination = if (needsAi) aiAnalysisPcm else null,
                aiDestinationOffset = if (needsAi) Level2AudioFeatures.EXCERPT_SAMPLES * index else 0,
                cancellation = cancellation,
            )
            val completedAt = SystemClock.elapsedRealtimeNanos()
            completedNanos[index] = completedAt
            try {
                attempts.windowCompleted(
                    index,
                    DecoderMeasurement(
                        (completedAt - startedNanos).coerceAtLeast(1L),
                        window.profile.processedAudioDurationUs,
                    ),
                )
                window
            } catch (failure: Throwable) {
                // If reporting the completed window fails, its analyzer is closed here because the
                // window never reaches the completed list.
                window.close()
                throw failure
            }
        }) }
        val completed = ArrayList<DecodedWindow>()
        var interrupted: InterruptedException? = null
        var failure: Throwable? = null
        // Every future is waited for, even after one fails, so no worker is still using cached
        // sessions or the AI buffer when this method returns or throws.
        windows.forEach { future ->
            while (true) {
                try {
                    completed.add(future.get())
                } catch (error: InterruptedException) {
                    interrupted = error
                    // An interrupt is remembered and the same future is waited on again, so
                    // interruption does not abandon a running window.
                    continue
                } catch (error: ExecutionException) {
                    // The worker's own exception is unwrapped from the ExecutionException.
                    val cause = error.cause ?: error
                    // A journal failure takes precedence over other window
                    // failures.
                    if (failure == null || cause is AttemptJournalUnavailable) {
                        failure = cause
                    }
                } catch (error: CancellationException) {
                    // A cancelled future counts as the failure only when no earlier failure was
                    // recorded.
                    if (failure == null) failure = error
                }
                break
            }
        }
        // An interrupt outranks window failures except a journal failure: interrupted plus a codec
        // error throws the InterruptedException, while interrupted plus AttemptJournalUnavailable
        // throws the journal failure.
        val thrown = if (interrupted == null || failure is AttemptJournalUnavailable) failure else interrupted
        if (thrown != null) {
            // On failure every successfully decoded window is closed, releasing its analyzer,
            // before the error propagates.
            completed.forEach { it.close() }
            throw thrown
        }
        try {
            val loudnessWindows = completed.filter { it.integratedLufs != null }
            // Loudness counts only if every logical window measured; with three windows and one
            // null LUFS, no loudness is reported at all.
            val loudnessComplete = !needsLoudness || loudnessWindows.size == logicalStartUs.size
            val aiComplete = !needsAi || completed.all { it.aiUsable }
            // A failed or too-short AI worker must not expose another worker's
            // correct samples as one misaligned model prefix.
            if (needsAi && !aiComplete) aiAnalysisPcm.fill(0f)
            val loudness = if (needsLoudness && loudnessComplete) {
                // Combine the analyzers' statistics rather than averaging
                // per-window LUFS values.
                ReplayGainNativeAnalyzer.finishMultiple(
                    loudnessWindows.map { requireNotNull(it.analyzer) },
                )
            } else null
            // Four bytes per float: 960,000 samples add 3,840,000 bytes when AI is requested, zero
            // otherwise.
            val aiPcmBytes = aiAnalysisPcm.size * 4L
            val profiles = completed.map { it.profile }
            val profile = PcmBufferProfile(
                // With concurrent decoders the sum is allocation pressure, not
                // the process peak. The shared AI buffer is added once.
                decodedPcmBytes = profiles.sumOf { it.decodedPcmBytes },
                processedAudioDurationUs =
                    profiles.sumOf { it.processedAudioDurationUs },
                javaAllocatedBytes =
                    profiles.sumOf { it.javaAllocatedBytes } + aiPcmBytes,
                peakReachableBytes =
                    profiles.sumOf { it.peakReachableBytes } + aiPcmBytes,
                nativeAddCalls =
                    profiles.sumOf { it.nativeAddCalls },
                nativeAddNanos =
                    profiles.sumOf { it.nativeAddNanos },
                nativeFinishNanos =
                    profiles.sumOf { it.nativeFinishNanos },
                aiResampleNanos =
                    profiles.sumOf { it.aiResampleNanos },
            )
            // Wall time from the backdated start to the last window to finish, so time spent by
            // overlapping windows is not added together.
            val timing = DecoderMeasurement(
                (completedNanos.max() - startedNanos).coerceAtLeast(1L),
                profile.processedAudioDurationUs,
            )
            return DecodedLevel2Audio(
                pcm = aiAnalysisPcm,
                durationUs = durationUs,
                decodeMillis = timing.elapsedNanos / 1_000_000L,
                integratedLufs = loudness,
                aiUsable = aiComplete,
                pcmProfile = profile,
                timing = timing,
            )
        } finally {
            // Closes every window's analyzer both on success and when merging fails.
            completed.forEach { it.close() }
        }
    }

    // Releases resources in a fixed order with nested finally blocks, so a failure in one step
    // does not skip the others. Cached sessions go first. The pool is then interrupted and waited
    // on for up to 30 seconds. The autotuner is closed last.
    override fun close() {
        try {
            releaseCodecs()
        } finally {
            try {
                windowExecutor.shutdownNow()
                windowExecutor.awaitTermination(
                    WINDOW_CLOSE_TIMEOUT_SECONDS,
                    TimeUnit.SECONDS,
                )
            } finally {
                autotuner.close()
            }
        }
    }

    // Records which container and plan the cached sessions serve. Sessions survive a plan change
    // within the same container when only fields outside the compared set differ, such as
    // maxAccessUnits; dropping from a batch size of 8 to 1 on the same codec keeps them. Any other
    // change releases them first. The current batch size is reported on every call.
    private fun activate(decoderHint: Long, plan: DecoderPlan) {
        val sameContainer = activeHint == decoderHint
        val sameDecoder = activePlan == plan
        if (!sameContainer || !sameDecoder) {
            val previous = activePlan
            val sameDecoderConfig = sameContainer && previous != null &&
                previous.codecName == plan.codecName &&
                previous.canonicalName == plan.canonicalName &&
                previous.batchApi == plan.batchApi &&
                previous.maxEncodedBytes == plan.maxEncodedBytes &&
                previous.primeBeforeFirstDecode == plan.primeBeforeFirstDecode
            if (!sameDecoderConfig) releaseCodecs()
            activeHint = decoderHint
            activePlan = plan
        }
        onBatchSizeChanged(plan.maxAccessUnits)
    }

    // Closes and clears every session slot and forgets the active container and plan. The callback
    // receives null only if a plan had been active, so repeated releases stay silent.
    private fun releaseCodecs() {
        val hadCodec = activePlan != null
        codecSessions.indices.forEach { index ->
            codecSessions[index]?.close()
            codecSessions[index] = null
        }
        activeHint = null
        activePlan = null
        if (hadCodec) onBatchSizeChanged(null)
    }

    // Decodes one logical window. With loudness, it walks the starts from level2RetryWindowStarts
    // and returns the first window whose analyzer produced a LUFS value, closing each earlier
    // attempt; without loudness the first start is final. processedAudioDurationUs is replaced by
    // the total decoded across all attempts, so a window that needed three starts reports the
    // audio of all three.
    private fun decodeLogicalWindow(
        windowIndex: Int,
        attempts: DecoderAttemptLease,
        primaryPlan: DecoderPlan,
        source: SourceMedia,
        initialStartUs: Long,
        latestStartUs: Long,
        limitEndUs: Long,
        needsLoudness: Boolean,
        aiDestination: FloatArray?,
        aiDestinationOffset: Int,
        cancellation: CancellationSignal,
    ): DecodedWindow {
        var decodedUs = 0L
        var result: DecodedWindow? = null
        val starts = if (needsLoudness) {
            level2RetryWindowStarts(initialStartUs, latestStartUs)
        } else {
            listOf(initialStartUs)
        }
        for (startUs in starts) {
            // Closes the previous attempt's analyzer; the copy returned below shares its analyzer
            // reference with window, so only the returned copy is later closed.
            result?.close()
            val window = decodeWindow(
                windowIndex = windowIndex,
                attempts = attempts,
                primaryPlan = primaryPlan,
                source = source,
                startUs = startUs,
                limitEndUs = limitEndUs,
                needsLoudness = needsLoudness,
                aiDestination = aiDestination,
                aiDestinationOffset = aiDestinationOffset,
                cancellation = cancellation,
            )
            result = window
            decodedUs += window.profile.processedAudioDurationUs
            // AI-only has no retry decision, so the first decoded window is
            // the result. Loudness retries later starts until one measures.
            if (!needsLoudness || window.integratedLufs != null) {
                return window.copy(profile = window.profile.copy(
                    processedAudioDurationUs = decodedUs,
                ))
            }
        }
        // When no start produced loudness, the last attempt is returned with a null
        // integratedLufs, which makes the merge report no loudness; requireNotNull fails if starts
        // was empty.
        val decoded = requireNotNull(result)
        return decoded.copy(profile = decoded.profile.copy(
            processedAudioDurationUs = decodedUs,
        ))
    }

    // Opens a separate extractor only to read the audio track's duration and derive a conservative
    // access-unit limit. The extractor is released on every exit. The elapsed time is returned so
    // the first attempt's timing includes it.
    private fun inspectSource(source: SourceMedia): DecoderSourceInput {
        val started = SystemClock.elapsedRealtimeNanos()
        val extractor = openAudioExtractor(context, source)
        try {
            val track = extractor.audioTrack()
            val format = extractor.getTrackFormat(track)
            // A missing or non-positive duration fails with IllegalArgumentException, since window
            // placement depends on it.
            val duration = format.getLongOrNull(MediaFormat.KEY_DURATION)
                ?.takeIf { it > 0 }
                ?: throw IllegalArgumentException("Audio duration is missing")
            // The limit depends on legacyPacketPacking: 64 for IDENTITY, 1 for SINGLE, and for
            // OPUS a value read from the first packet.
            val legacyLimit = when (legacyPacketPacking(format)) {
                CodecPacketPacking.IDENTITY -> DECODER_MAX_ACCESS_UNITS
                CodecPacketPacking.SINGLE -> 1
                CodecPacketPacking.OPUS -> {
                    extractor.selectTrack(track)
                    // Only the first sample is examined; a size outside 1 to 131,072 bytes or an
                    // empty read falls back to 1.
                    val size = extractor.sampleTime.let { extractor.sampleSize }
                    if (size in 1L..131_072L) {
                        val packet = ByteBuffer.allocate(size.toInt())
                        val read = extractor.readSampleData(packet, 0)
                        if (read > 0) {
                            // 5760 is divided by the parsed sample count and the result is capped
                            // at 6: 960 samples give 6, 1,920 give 3, and 2,880 give 2.
                            OpusPacket.parse(packet.array().copyOf(read))
                                .samples.let { minOf(MAX_LEGACY_OPUS_ACCESS_UNITS, OPUS_MAX_PACKET_SAMPLES / it) }
                        } else 1
                    } else 1
                }
            }
            return DecoderSourceInput(
                durationUs = duration,
                legacyMaximumAccessUnits = legacyLimit,
                elapsedNanos = SystemClock.elapsedRealtimeNanos() - started,
            )
        } finally {
            extractor.release()
        }
    }

    // Decodes one window with a new extractor and the session cached for windowIndex, creating and
    // caching a session when the slot is empty. A new session may first be primed, after which the
    // extractor is sought back and the codec flushed; a reused session is only flushed. The
    // extractor is released on every exit.
    private fun decodeWindow(
        windowIndex: Int,
        attempts: DecoderAttemptLease,
        primaryPlan: DecoderPlan,
        source: SourceMedia,
        startUs: Long,
        limitEndUs: Long,
        needsLoudness: Boolean,
        aiDestination: FloatArray?,
        aiDestinationOffset: Int,
        cancellation: CancellationSignal,
        fullSpan: Boolean = false,
        pcmConsumer: ((ByteBuffer, Int, Int, DecoderPcmFormat) -> Unit)? = null,
    ): DecodedWindow {
        val extractor = openAudioExtractor(context, source)
        try {
            val track = extractor.audioTrack()
            val sourceFormat = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // Excerpt windows seek one second early to the preceding sync sample, so decoding
            // begins before startUs and appendPcm skips the lead-in frames; a start at 30 s seeks
            // to 29 s. Full-span decode seeks exactly to the span start.
            val seekStartUs = if (fullSpan) startUs else maxOf(0L, startUs - PRE_ROLL_US)
            extractor.seekTo(seekStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val format = configuredDecoderFormat(sourceFormat, primaryPlan)
            val cached = codecSessions[windowIndex]
            val freshCodec = cached == null
            // A reused session keeps the configuration it was created with; the format computed
            // from this extractor is used only for a new session.
            val codec = cached ?: CodecCallbackSession(primaryPlan.codecName, format)
            return try {
                if (freshCodec) {
                    codecSessions[windowIndex] = codec
                    // Priming happens only for excerpt windows on a new session whose plan asks
                    // for it. Its decoded audio is discarded by seeking back to seekStartUs and
                    // flushing.
                    if (!fullSpan && primaryPlan.primeBeforeFirstDecode) {
                        primeForReuse(
                            extractor = extractor,
                            codec = codec,
                            plan = primaryPlan,
                            cancellation = cancellation,
                            attempts = attempts,
                        )
                        extractor.seekTo(
                            seekStartUs,
                            MediaExtractor.SEEK_TO_PREVIOUS_SYNC,
                        )
                        codec.flush()
                    }
                } else codec.flush()
                drainWindow(
                    extractor = extractor,
                    codec = codec,
                    primaryPlan = primaryPlan,
                    startUs = startUs,
                    limitEndUs = limitEndUs,
                    firstAccessUnitUs = extractor.sampleTime,
                    needsLoudness = needsLoudness,
                    aiDestination = aiDestination,
                    aiDestinationOffset = aiDestinationOffset,
                    cancellation = cancellation,
                    fullSpan = fullSpan,
                    pcmConsumer = pcmConsumer,
                    slot = DecoderSlot(
                        kind = DecoderSampleKind.PRODUCTION,
                        index = if (fullSpan) 0 else workerLane.get(),
                        parallelism = if (fullSpan) 1 else workerCount,
                        reused = !freshCodec ||
                            (!fullSpan && primaryPlan.primeBeforeFirstDecode),
                    ),
                    attempts = attempts,
                )
            } catch (failure: Throwable) {
                // A failed session is not reused; drop it from its slot
                // before closing it.
                if (codecSessions[windowIndex] === codec) codecSessions[windowIndex] = null
                codec.close()
                throw failure
            }
        } finally {
            extractor.release()
        }
    }

    // Feeds up to two seconds from the extractor's current position through the codec, one access
    // unit at a time. The PCM is discarded. The sample is recorded with kind PRIMING, so it is
    // kept apart from production samples.
    private fun primeForReuse(
        extractor: MediaExtractor,
        codec: CodecCallbackSession,
        plan: DecoderPlan,
        cancellation: CancellationSignal,
        attempts: DecoderAttemptLease,
    ) {
        val primingPlan = plan.copy(maxAccessUnits = 1)
        val primingInput = ExtractorCodecInput(
            extractor = extractor,
            // Two seconds of input from the current position.
            endUs = extractor.sampleTime + 2_000_000L,
            maximumEncodedBytes = primingPlan.maxEncodedBytes,
        )
        decodeReadyPcm(
            codec,
            primingInput,
            primingPlan,
            DecoderSlot(
                kind = DecoderSampleKind.PRIMING,
                index = workerLane.get(),
                parallelism = workerCount,
                reused = false,
            ),
            cancellation,
        ).also { attempts.observed(it.sample) }
    }

    // Feeds access units from the extractor through the codec up to the input limit, then keeps
    // the decoded frames that fall in the requested region. applyPcmFormat builds the analyzer and
    // resampler once the output format is known. appendPcm counts every decoded frame but passes
    // only the selected frames on. On success the analyzer's ownership moves to the returned
    // DecodedWindow; on any failure it is closed here.
    private fun drainWindow(
        extractor: MediaExtractor,
        codec: CodecCallbackSession,
        primaryPlan: DecoderPlan,
        startUs: Long,
        limitEndUs: Long,
        firstAccessUnitUs: Long,
        needsLoudness: Boolean,
        aiDestination: FloatArray?,
        aiDestinationOffset: Int,
        cancellation: CancellationSignal,
        fullSpan: Boolean,
        pcmConsumer: ((ByteBuffer, Int, Int, DecoderPcmFormat) -> Unit)?,
        slot: DecoderSlot,
        attempts: DecoderAttemptLease,
    ): DecodedWindow {
        val requestedDurationUs = if (fullSpan) {
            // Full-span decode covers the whole selected span.
            limitEndUs - startUs
        } else {
            // The length comes from level2RequestedWindowUs and never runs past limitEndUs: if it
            // returns 10 s and only 4 s remain before limitEndUs, 4 s is used.
            minOf(
                level2RequestedWindowUs(needsLoudness),
                limitEndUs - startUs,
            )
        }
        // A start at or after limitEndUs leaves nothing to decode and fails here.
        require(requestedDurationUs > 0)
        require(firstAccessUnitUs >= 0) { "No access unit at the requested window" }
        val requestedEndUs = startUs + requestedDurationUs
        val input = ExtractorCodecInput(
            extractor = extractor,
            // Bounded windows decode a short tail past their end. Full-span
            // decode drains to the end of the stream.
            endUs = if (fullSpan) limitEndUs else requestedEndUs + DECODE_TAIL_US,
            maximumEncodedBytes = primaryPlan.maxEncodedBytes,
        )
        // Zero rate and channel count mean no output format has arrived yet; appendPcm requires
        // both to be set.
        var sampleRate = 0
        var channelCount = 0
        var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
        var analyzer: ReplayGainNativeAnalyzer? = null
        var aiResampler: StreamingMonoResampler? = null
        var firstPresentationUs: Long? = null
        var startFrame: Long? = null
        var decodedFrames = 0L
        var analysisFrames = 0L
        var decodedPcmBytes = 0L
        var nativeAddCalls = 0
        var nativeAddNanos = 0L
        var aiResampleNanos = 0L

        // Replaces the analyzer and resampler for a new output format; the resampler's init zeroes
        // its destination slice.
        fun applyFormat(format: DecoderPcmFormat) {
            sampleRate = format.sampleRate
            channelCount = format.channelCount
            pcmEncoding = format.encoding
            analyzer?.close()
            analyzer = if (needsLoudness) {
                ReplayGainNativeAnalyzer(channelCount, sampleRate)
            } else null
            aiResampler = aiDestination?.let {
                StreamingMonoResampler(
                    inputSampleRate = sampleRate,
                    channelCount = channelCount,
                    destination = it,
                    destinationOffset = aiDestinationOffset,
                )
            }
        }

        fun applyPcmFormat(actualOutputFormat: MediaFormat) {
            // A format change is accepted only before any frames are selected, so the analyzer and
            // resampler never mix two formats.
            require(analysisFrames == 0L) { "Decoder PCM format changed during a window" }
            applyFormat(actualOutputFormat.decodedPcmFormat())
        }

        fun appendPcm(pcm: ByteBuffer, buffers: List<MediaCodec.BufferInfo>) {
            // Multi-byte samples in the codec buffer are read as little-endian.
            pcm.order(ByteOrder.LITTLE_ENDIAN)
            buffers.forEach { buffer ->
                if (buffer.size <= 0) return@forEach
                require(sampleRate > 0 && channelCount > 0)
                val bytesPerFrame = channelCount * decoderPcmBytesPerSample(pcmEncoding)
                // A buffer must hold whole frames: with 2 channels of 16-bit PCM a frame is 4
                // bytes, so a 4,098-byte buffer fails.
                require(buffer.size % bytesPerFrame == 0) {
                    "Decoder PCM buffer is not frame-aligned"
                }
                val bufferFrames = buffer.size / bytesPerFrame
                // The skip is computed once, from the first output buffer.
                if (firstPresentationUs == null) {
                    firstPresentationUs = buffer.presentationTimeUs
                    // A codec access unit can begin before the requested
                    // start; skip the frames in between.
                    val requestedOffsetUs = startUs - firstAccessUnitUs
                    // Example: start 30 s, first access unit at 28.9 s, 48 kHz: floor(48,000 ×
                    // 1.1) = 52,800 frames are skipped. A first access unit after startUs gives a
                    // negative offset, which is clamped to 0.
                    startFrame = Math.floor(
                        sampleRate.toDouble() * requestedOffsetUs / 1_000_000.0,
                    ).toLong().coerceAtLeast(0L)
                }
                val windowStartFrame = requireNotNull(startFrame)
                val first: Long
                val last: Long
                if (fullSpan) {
                    // Long.MAX_VALUE means the span has no end, so it is passed as null.
                    val clipEnd = limitEndUs.takeUnless {
                        it == Long.MAX_VALUE
                    }
                    // pcmSpanFrames gives the range of this buffer's frames inside the span,
                    // relative to the buffer; adding decodedFrames turns it into stream frame
                    // numbers, and last is made exclusive.
                    val analyzedFrames = pcmSpanFrames(
                        firstAccessUnitUs,
                        startUs,
                        clipEnd,
                        sampleRate,
                        decodedFrames,
                        bufferFrames,
                    )
                    first = decodedFrames + analyzedFrames.first
                    last = decodedFrames + analyzedFrames.last + 1L
                } else {
                    // Example at 48 kHz with a 10-second request and startFrame 52,800: the region
                    // is frames 52,800 up to 532,800. A 1,024-frame buffer starting at frame
                    // 52,000 contributes frames 52,800 to 53,024, which is 224 frames.
                    val regionEndFrame = windowStartFrame +
                        sampleRate * requestedDurationUs / MICROS_PER_SECOND
                    first = maxOf(decodedFrames, windowStartFrame)
                    last = minOf(decodedFrames + bufferFrames, regionEndFrame)
                }
                if (first < last) {
                    val frames = (last - first).toInt()
                    // Byte position of the first selected frame in the codec buffer: 800 frames in
                    // at 4 bytes per frame is offset + 3,200.
                    val byteOffset = buffer.offset +
                        (first - decodedFrames).toInt() * bytesPerFrame
                    analyzer?.let {
                        it.addPcm(pcm, byteOffset, frames, pcmEncoding)
                        nativeAddCalls += 1
                    }
                    pcmConsumer?.invoke(
                        pcm,
                        byteOffset,
                        frames,
                        DecoderPcmFormat(
                            sampleRate = sampleRate,
                            channelCount = channelCount,
                            encoding = pcmEncoding,
                        ),
                    )
                    analysisFrames += frames
                    decodedPcmBytes += frames.toLong() * bytesPerFrame
                    // Only frames within 10 seconds of the window start feed the AI resampler, so
                    // its slice holds the first 10 seconds of the region even when the loudness
                    // region is longer.
                    val aiFrames = (
                        minOf(last, windowStartFrame + sampleRate * AI_WINDOW_SECONDS) - first
                        ).coerceAtLeast(0L).toInt()
                    if (aiFrames > 0) {
                        aiResampler?.addPcm(pcm, byteOffset, aiFrames, pcmEncoding)
                    }
                }
                // Counts every decoded frame, selected or not, so decodedFrames stays the stream
                // position of the next buffer.
                decodedFrames += bufferFrames
            }
        }

        try {
            // The sample returned by decodeReadyPcm is passed to the attempt lease.
            decodeReadyPcm(
                codec,
                input,
                primaryPlan,
                slot,
                cancellation,
                ::applyPcmFormat,
                ::appendPcm,
            ).also { attempts.observed(it.sample) }
            // Success needs a known format and at least one selected frame; otherwise the
            // IllegalArgumentException below reports the positions involved.
            if (sampleRate > 0 && channelCount > 0 && analysisFrames > 0L) {
                aiResampler?.finish()
                val loudness = analyzer?.let {
                    runCatching { it.finish() }
                        .getOrElse { failure ->
                            // Too little audio for integrated loudness is
                            // reported as a missing value, not an error.
                            if (failure is IllegalArgumentException &&
                                failure.message?.contains("Integrated loudness is unavailable") == true
                            ) {
                                null
                            } else {
                                throw failure
                            }
                        }
                        ?.takeIf { value -> Math.abs(value) <= Double.MAX_VALUE }
                }
                if (needsLoudness && loudness == null) {
                    // Loudness was requested but unavailable; drop the
                    // analyzer so a later start can be tried.
                    analyzer?.close()
                    analyzer = null
                    return DecodedWindow(
                        analyzer = null,
                        integratedLufs = null,
                        aiUsable = aiDestination == null || analysisFrames > 0L,
                        profile = PcmBufferProfile(
                            decodedPcmBytes = decodedPcmBytes,
                            processedAudioDurationUs =
                                analysisFrames * MICROS_PER_SECOND / sampleRate,
                            nativeAddCalls = nativeAddCalls,
                            nativeAddNanos = nativeAddNanos,
                            nativeFinishNanos = 0L,
                            aiResampleNanos = aiResampleNanos,
                        ),
                    )
                }
                return DecodedWindow(
                    analyzer = analyzer,
                    integratedLufs = loudness,
                    aiUsable = aiDestination == null || analysisFrames > 0L,
                    profile = PcmBufferProfile(
                        decodedPcmBytes = decodedPcmBytes,
                        processedAudioDurationUs = analysisFrames * MICROS_PER_SECOND / sampleRate,
                        nativeAddCalls = nativeAddCalls,
                        nativeAddNanos = nativeAddNanos,
                        nativeFinishNanos = 0L,
                        aiResampleNanos = aiResampleNanos,
                    ),
                )
            }
            throw IllegalArgumentException(
                "Decoder produced no requested PCM: codec=${primaryPlan.codecName} " +
                    "rate=$sampleRate channels=$channelCount startUs=$startUs " +
                    "inputUs=$firstAccessUnitUs outputUs=$firstPresentationUs " +
                    "decodedFrames=$decodedFrames selectedFrames=$analysisFrames",
            )
        } catch (failure: Throwable) {
            // On this path the analyzer has not been handed to a DecodedWindow, so it is closed
            // before rethrowing.
            analyzer?.close()
            throw failure
        }
    }

    // Result of inspectSource; elapsedNanos lets the first attempt's timing include inspection.
    private data class DecoderSourceInput(
        val durationUs: Long,
        val legacyMaximumAccessUnits: Int,
        val elapsedNanos: Long,
    )

    // One window's outcome, which owns the native analyzer until it is closed; data-class copies
    // share that analyzer, so exactly one copy must be closed.
    private data class DecodedWindow(
        val analyzer: ReplayGainNativeAnalyzer?,
        val integratedLufs: Double?,
        val aiUsable: Boolean,
        val profile: PcmBufferProfile,
    ) : Closeable {
        override fun close() = analyzer?.close() ?: Unit
    }

    /**
     * Mixes PCM down to mono and linearly resamples it to 32 kHz into a
     * 320,000-sample (10-second) slice of [destination].
     */
    private class StreamingMonoResampler(
        private val inputSampleRate: Int,
        private val channelCount: Int,
        private val destination: FloatArray,
        private val destinationOffset: Int,
    ) {
        /**
         * The slice is zeroed first, so outputs that are never written stay silent.
         */
        init {
            require(inputSampleRate > 0 && channelCount > 0)
            require(destinationOffset >= 0)
            require(destinationOffset + Level2AudioFeatures.EXCERPT_SAMPLES <= destination.size)
            destination.fill(
                0f,
                destinationOffset,
                destinationOffset + Level2AudioFeatures.EXCERPT_SAMPLES,
            )
        }

        /**
         * inputFrames counts mono input frames, nextOutput is the next index within the slice, and
         * previous holds the last input value for interpolation.
         */
        private var inputFrames = 0
        private var nextOutput = 0
        private var previous = 0f
        /**
         * Input frames advanced per output sample: 48 kHz gives 1.5, 44.1 kHz gives 1.378125, 16
         * kHz gives 0.5.
         */
        val increment = inputSampleRate / 32_000.0

        fun addPcm(pcm: ByteBuffer, byteOffset: Int, frames: Int, encoding: Int) {
            val bytesPerSample = decoderPcmBytesPerSample(encoding)
            val bytesPerFrame = channelCount * bytesPerSample
            repeat(frames) { frame ->
                val frameOffset = byteOffset + frame * bytesPerFrame
                var mixed = 0f
                repeat(channelCount) { channel ->
                    mixed += readSample(
                        pcm,
                        frameOffset + channel * bytesPerSample,
                        encoding,
                    )
                }
                // Channels are averaged and clamped to [-1, 1]: a stereo frame of 0.8 and 0.4
                // becomes 0.6.
                addFrame((mixed / channelCount).coerceIn(-1f, 1f))
            }
        }

        /**
         * Pads the slice after the last input. Outputs that map onto the final input frame receive
         * its value, and at most two more outputs follow. The flushed counter only advances once
         * outputs stop mapping onto that frame, because || short-circuits.
         */
        fun finish() {
            if (inputFrames == 0) return
            // Hold the last input for the outputs that map onto it, plus at
            // most MAX_TRAILING_SAMPLES further outputs.
            val forcedInput = inputFrames - 1
            var flushed = 0
            while (
                nextOutput < Level2AudioFeatures.EXCERPT_SAMPLES &&
                (
                    Math.floor(nextOutput * increment).toInt() == forcedInput ||
                        flushed++ < MAX_TRAILING_SAMPLES
                    )
            ) {
                destination[destinationOffset + nextOutput] = previous
                nextOutput += 1
            }
        }

        /**
         * Output n sits at input position n × increment and is interpolated between the two input
         * frames around it once the later one arrives. At 48 kHz, output 1 sits at 1.5, so it is
         * written when input 2 arrives, halfway between inputs 1 and 2.
         */
        private fun addFrame(value: Float) {
            val index = inputFrames++
            if (index == 0) {
                previous = value
                return
            }
            val left = index - 1
            while (nextOutput < Level2AudioFeatures.EXCERPT_SAMPLES) {
                val inputPosition = nextOutput * increment
                // Stops at the first output whose position lies beyond the current pair, which
                // then waits for the next input; outputs past 320,000 are never written.
                if (Math.floor(inputPosition).toInt() != left) break
                val fraction = (inputPosition - left).toFloat()
                destination[destinationOffset + nextOutput] =
                    (previous + (value - previous) * fraction).coerceIn(-1f, 1f)
                nextOutput += 1
            }
            previous = value
        }

        /**
         * Scales each sample to about [-1, 1] by dividing by 2^15, 2^23 or 2^31; float PCM is used
         * as read.
         */
        private fun readSample(pcm: ByteBuffer, offset: Int, encoding: Int): Float =
            when (encoding) {
                AudioFormat.ENCODING_PCM_16BIT ->
                    pcm.getShort(offset) / 32_768f

                AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
                    // The low two bytes are masked and the top byte keeps its sign extension,
                    // giving a signed 24-bit value from -8,388,608 to 8,388,607.
                    val value = ((pcm.get(offset).toInt() and 0xff) or
                        ((pcm.get(offset + 1).toInt() and 0xff) shl 8) or
                        (pcm.get(offset + 2).toInt() shl 16)).toFloat()
                    value / 8_388_608f
                }

                AudioFormat.ENCODING_PCM_FLOAT ->
                    pcm.getFloat(offset)

                AudioFormat.ENCODING_PCM_32BIT ->
                    pcm.getInt(offset).toFloat() / 2_147_483_648f

                else -> error("unreachable")
            }
    }

    // Returns null for an absent key instead of calling getLong.
    private fun MediaFormat.getLongOrNull(key: String): Long? = if (containsKey(key)) {
        getLong(key)
    } else {
        null
    }

    // PRE_ROLL_US is the excerpt seek lead, DECODE_TAIL_US the extra input past a window's end,
    // MAX_TRAILING_SAMPLES the cap on padding in finish, and WINDOW_CLOSE_TIMEOUT_SECONDS the
    // limit on waiting for the pool in close.
    private companion object {
        const val PRE_ROLL_US = 1_000_000L
        const val DECODE_TAIL_US = 500_000L
        const val MICROS_PER_SECOND = 1_000_000L
        const val AI_WINDOW_SECONDS = 10
        const val MAX_TRAILING_SAMPLES = 2
        const val WINDOW_CLOSE_TIMEOUT_SECONDS = 30L
    }
}
