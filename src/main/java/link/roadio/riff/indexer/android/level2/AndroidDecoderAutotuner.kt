/*
 * Helpers for configuring an Android MediaCodec audio decoder from a decoder plan and for
 * digesting its output. They copy buffer metadata, build a rate, channel and encoding signature,
 * and translate extractor sample flags into codec input flags. Output is hashed by streaming each
 * buffer's region through a scratch array.
 */
package link.roadio.riff.indexer.android.level2

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.ipc.reliable.AttemptJournalUnavailable
import link.roadio.riff.indexer.core.ipc.reliable.DECODER_MAX_ACCESS_UNITS
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptLease
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptObserver
import link.roadio.riff.indexer.core.ipc.reliable.DecoderInputApi
import link.roadio.riff.indexer.core.ipc.reliable.DecoderPlan
import link.roadio.riff.indexer.core.ipc.reliable.DecoderSampleKind
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWork
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWorkPhase
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWorkload
import link.roadio.riff.indexer.core.ipc.reliable.StandaloneDecoderAttempts
import link.roadio.riff.indexer.core.ipc.reliable.withDecoderAttempt
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.storage.hash.NativeXxh3Factory
import link.roadio.riff.storage.hash.Xxh3Stream

/**
 * The result is a new BufferInfo, so it keeps its values when the codec reuses the original.
 */
internal fun MediaCodec.BufferInfo.copy(): MediaCodec.BufferInfo =
    MediaCodec.BufferInfo().also { it.set(offset, size, presentationTimeUs, flags) }

/**
 * A format with 44100 Hz, 2 channels and no encoding key yields "44100:2:2", because 16-bit PCM is
 * assumed.
 */
internal fun pcmSignature(format: MediaFormat): String =
    listOf(
        format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING))
            format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT,
    ).joinToString(":")

/**
 * Works on a copy of the input format. The maximum input size is raised to at least the plan's
 * encoded size and never lowered.
 */
internal fun configuredDecoderFormat(input: MediaFormat, plan: DecoderPlan): MediaFormat =
    MediaFormat(input).apply {
        setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            maxOf(if (containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0,
                plan.maxEncodedBytes),
        )
        // The batching keys are set only when the plan asks for the platform API and the device is
        // on API 35 or later.
        if (plan.batchApi == DecoderInputApi.PLATFORM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setInteger("buffer-batch-max-output-size", PLATFORM_MAX_OUTPUT_BYTES)
            setInteger("buffer-batch-threshold-output-size", PLATFORM_OUTPUT_THRESHOLD_BYTES)
        }
    }

/**
 * Only the sync and partial-frame bits are carried across, and every other extractor flag is
 * dropped.
 */
internal fun codecInputFlags(sampleFlags: Int): Int =
    (if (sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) or
        if (sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) MediaCodec.BUFFER_FLAG_PARTIAL_FRAME else 0

// Output batching sizes requested from platform decoders on API 35 and later.
private const val PLATFORM_OUTPUT_THRESHOLD_BYTES = 256 * 1024
private const val PLATFORM_MAX_OUTPUT_BYTES = 1024 * 1024

/**
 * Each non-empty region is read from a duplicate of the buffer, so the source's own position and
 * limit stay unchanged. The scratch array must be non-empty, otherwise the loop makes no progress.
 */
private fun digestOutput(
    source: java.nio.ByteBuffer,
    infos: List<MediaCodec.BufferInfo>,
    digest: Xxh3Stream,
    scratch: ByteArray,
) {
    infos.filter { it.size > 0 }.forEach { info ->
        source.duplicate().apply {
            position(info.offset)
            limit(info.offset + info.size)
        }.let { data ->
            while (data.hasRemaining()) {
                // A 100,000-byte region with 65,536 bytes of scratch is hashed as 65,536 bytes and
                // then 34,464 bytes.
                val bytes = minOf(data.remaining(), scratch.size)
                data.get(scratch, 0, bytes)
                digest.update(scratch, 0, bytes)
            }
        }
    }
}

/*
 * Chooses and validates a MediaCodec audio decoder plan for one source by decoding short probe
 * windows and comparing hashed PCM output. `select` asks an attempt observer for a selection. When
 * the observer has none, `initialize` tries candidate decoders, default first, and builds
 * reference PCM through `references` with one access unit per batch. When a selection needs a PCM
 * check, `verifyThree` decodes every window in parallel with the batched plan and compares the
 * results to the references, and `admit` records the verdict before the next `select`.
 * `probeCache` holds reference decodes for one hint and is shared by all three paths until the
 * hint changes or `close` runs.
 */

/**
 * `select` is synchronized, so callers of it run one at a time against `probeCache`. `close` drops
 * the cache and clears the standalone attempt records.
 */
@OptIn(ExperimentalStdlibApi::class)
internal class AndroidDecoderAutotuner(
    private val context: Context,
    private val onValidating: () -> Unit = {},
) : AutoCloseable {
    // Supplies observers for callers whose own observer does not own plans; see `observerFor`.
    private val standalone = StandaloneDecoderAttempts()
    // Reference decodes for a single decoder hint; `select` discards it as soon as a different
    // hint arrives.
    private var probeCache: ProbeCache? = null

    // The access units of one probe window: up to 8 pre-roll units followed by up to 256 measured
    // units.
    private data class ProbeBlock(val units: List<CodecAccessUnit>)

    private data class ProbeSource(
        val format: MediaFormat,
        val mime: String,
        val blocks: List<ProbeBlock>,
    )

    // A decode counts as matching only when the byte count, the XXH3 digest and the PCM format
    // signature are all equal.
    private data class ProbeDecode(val outputBytes: Long, val xxh3: Long, val pcmFormat: String) {
        fun samePcmAs(other: ProbeDecode) =
            outputBytes == other.outputBytes && xxh3 == other.xxh3 && pcmFormat == other.pcmFormat
    }

    // The same window decoded on a fresh codec (`initial`) and again on that codec after `flush`
    // (`reused`).
    private data class ProbeReference(val initial: ProbeDecode, val reused: ProbeDecode)

    // `plan` is stored with `maxAccessUnits` 1, and `references` compares plans with that field
    // ignored.
    private data class ProbeCache(
        val hint: Long,
        val plan: DecoderPlan,
        val probe: ProbeSource,
        val references: List<ProbeReference>,
    )

    // Loops until the observer returns a selection that needs no PCM check, admitting a pass or
    // fail verdict after each check so the observer can move on. Cancellation, interruption and an
    // unavailable attempt journal propagate; any other verification error is logged and counts as
    // a rejection.
    @Synchronized
    fun select(
        source: SourceMedia,
        decoderHint: Long,
        cancellation: CancellationSignal,
        attempts: DecoderAttemptObserver = DecoderAttemptObserver.NONE,
        workload: DecoderWorkload = DecoderWorkload.LOUDNESS_AI,
        legacyMaximumAccessUnits: Int = DECODER_MAX_ACCESS_UNITS,
        parallelism: Int = workload.defaultParallelism,
    ): DecoderPlan {
        cancellation.ensureAvailable()
        val attemptObserver = observerFor(source, attempts)
        /**
         * References decoded for another hint must not be compared against this source.
         */
        if (probeCache?.hint != decoderHint) {
            probeCache = null
        }
        var selection = attemptObserver.select(
            decoderHint, workload, legacyMaximumAccessUnits, parallelism,
        )
        /**
         * No selection means no plan is known yet for this hint. The code discovers one, publishes
         * it, and asks again.
         */
        if (selection == null) {
            onValidating()
            val plan = initialize(source, decoderHint, cancellation, attemptObserver)
            cancellation.ensureAvailable()
            attemptObserver.publish(decoderHint, plan)
            selection = attemptObserver.select(decoderHint, workload, legacyMaximumAccessUnits, parallelism)
        }
        while (true) {
            cancellation.ensureAvailable()
            // If the observer still returns null after a publish, this throws
            // IllegalArgumentException.
            val current = requireNotNull(selection)
            if (!current.requiresPcmCheck) return current.plan
            onValidating()
            val plan = current.plan
            val readyCache = references(
                source, decoderHint, plan, cancellation, attemptObserver,
            )
            val probe = readyCache.probe
            val references = readyCache.references
            val origin = DecoderWork(
                decoderHint = decoderHint,
                codecName = plan.codecName,
                api = plan.batchApi,
                accessUnits = plan.maxAccessUnits,
                phase = DecoderWorkPhase.CALIBRATION,
            )
            // `withDecoderAttempt` may yield null, and `== true` turns that into a failed check
            // rather than an exception.
            val passed = runCatching {
                withDecoderAttempt(attemptObserver, origin) {
                    verifyThree(plan, probe, references, cancellation, it)
                    true
                } == true
            }.onFailure { cancellation.ensureAvailable() }.getOrElse {
                when (it) {
                    is CancellationException, is InterruptedException,
                    is AttemptJournalUnavailable -> throw it
                    else -> {
                        Log.w(
                            LOG_TAG,
                            "decoder_pcm_rejected hint=$decoderHint batch_au=${plan.maxAccessUnits} type=${it::class.java.simpleName}",
                        )
                        false
                    }
                }
            }
            // Checking again before `admit` keeps a cancelled run from being recorded as a
            // verdict.
            cancellation.ensureAvailable()
            attemptObserver.admit(decoderHint, plan, passed)
            Log.i(
                LOG_TAG,
                "decoder_pcm_admission hint=$decoderHint batch_au=${plan.maxAccessUnits} " +
                    "passed=$passed",
            )
            selection = attemptObserver.select(decoderHint, workload, legacyMaximumAccessUnits, parallelism)
        }
    }

    // Returns an observer that owns plans, wrapping the caller's observer in a standalone one
    // keyed by the source locator when it does not own plans.
    fun observerFor(
        source: SourceMedia,
        attempts: DecoderAttemptObserver,
    ): DecoderAttemptObserver =
        if (attempts.ownsPlans) attempts else standalone.observer(
            listOf(source.locator, "", "", "L2", "", ""),
            attempts,
        )

    // Tries each eligible decoder with single-unit input until one produces reference PCM, and
    // records whether the first decode after a flush differs. MIME types outside `TUNED_MIMES`
    // skip probing entirely.
    private fun initialize(
        source: SourceMedia,
        hint: Long,
        cancellation: CancellationSignal,
        observer: DecoderAttemptObserver,
    ): DecoderPlan {
        val extractor = openAudioExtractor(context, source)
        // Builds a new MediaFormat from the track format so it stays usable after the extractor is
        // released.
        val audioFormat = try {
            MediaFormat(extractor.getTrackFormat(extractor.audioTrack()))
        } finally {
            extractor.release()
        }
        val mime = requireNotNull(audioFormat.getString(MediaFormat.KEY_MIME))
        // An untuned MIME type gets the platform default decoder with single access-unit input.
        if (mime !in TUNED_MIMES) return defaultPlan(audioFormat)
        // On Android 15 and later the platform multi-frame input API is the first choice.
        val batchApi = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        ) {
            DecoderInputApi.PLATFORM
        } else if (mime in TUNED_MIMES) {
            DecoderInputApi.LEGACY
        } else {
            DecoderInputApi.SINGLE
        }
        val preferred = candidates(mime, batchApi)
        // If no decoder advertises FEATURE_MultipleFrames, the candidates and the plan fall back
        // to the legacy API. For example, AAC on Android 15 with no multi-frame decoder is probed
        // as LEGACY.
        val candidateApi = if (preferred.isEmpty()) DecoderInputApi.LEGACY else batchApi
        val candidates = preferred.ifEmpty { candidates(mime, candidateApi) }
        val defaultName = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .findDecoderForFormat(audioFormat)
        var failure: Throwable? = null
        // The sort is stable, so the platform default decoder, matched by name or canonical name,
        // goes first and the rest keep MediaCodecList order.
        for (candidate in candidates.sortedWith(
            compareBy(
            {
                if (it.name == defaultName || it.canonicalName == defaultName) 0 else 1
            },
        ))) {
            cancellation.ensureAvailable()
            val plan = DecoderPlan(
                candidate.name, candidate.canonicalName, candidateApi, maxAccessUnits = 1,
            )
            try {
                val cache = references(source, hint, plan, cancellation, observer)
                // Priming is needed if any window decodes differently on a fresh codec than after
                // a flush.
                val primeRequired = cache.references.any {
                    !it.initial.samePcmAs(it.reused)
                }
                // The plan returned here, with its prime flag, is also stored in the cache, so
                // later `references` calls for it reuse these decodes.
                val finalPlan = plan.copy(primeBeforeFirstDecode = primeRequired)
                probeCache = cache.copy(plan = finalPlan)
                Log.i(
                    LOG_TAG,
                    "decoder_initialized hint=$hint codec=${finalPlan.codecName} " +
                        "api=$candidateApi prime=$primeRequired",
                )
                return finalPlan
            } catch (error: Throwable) {
                failure = error
                cancellation.ensureAvailable()
                if (error is CancellationException || error is InterruptedException ||
                    error is AttemptJournalUnavailable
                ) throw error
            }
        }
        // Reached when every candidate failed; `failure` is null if there were no candidates at
        // all.
        throw IllegalArgumentException("No eligible decoder produced reference PCM", failure)
    }

    // Returns cached references when the hint matches and the plan matches with `maxAccessUnits`
    // ignored. For a LEGACY plan, the probe must also allow the requested batch size; otherwise
    // the windows are re-read and decoded again.
    private fun references(
        source: SourceMedia,
        hint: Long,
        plan: DecoderPlan,
        cancellation: CancellationSignal,
        observer: DecoderAttemptObserver,
    ): ProbeCache {
        probeCache?.takeIf {
            it.hint == hint && it.plan.copy(maxAccessUnits = 1) == plan.copy(maxAccessUnits = 1) &&
                (
                    plan.batchApi != DecoderInputApi.LEGACY ||
                        probeMaximum(it.probe) >= plan.maxAccessUnits
                    )
        }?.let { return it }
        val probe = readProbe(source)
        val probePlan = plan.copy(maxAccessUnits = 1)
        val references = requireNotNull(
            withDecoderAttempt(
                observer,
                DecoderWork(
                    decoderHint = hint,
                    codecName = plan.codecName,
                    api = plan.batchApi,
                    accessUnits = 1,
                    phase = DecoderWorkPhase.CALIBRATION,
                    parallelism = 1,
                ),
            ) {
                // Each window gets its own session. It is decoded once fresh and once after
                // `flush` on that same session, which is what exposes a need for priming.
                probe.blocks.map { block ->
                    cancellation.ensureAvailable()
                    CodecCallbackSession(
                        plan.codecName,
                        configuredDecoderFormat(probe.format, probePlan),
                    ).use { decoder ->
                        ProbeReference(
                            initial = decodeProbeWithSession(
                                decoder,
                                block,
                                probePlan,
                                cancellation,
                                DecoderSlot(
                                    DecoderSampleKind.REFERENCE, index = 0,
                                    parallelism = 1, reused = false,
                                ),
                                it,
                            ),
                            reused = run {
                                decoder.flush()
                                decodeProbeWithSession(
                                    decoder,
                                    block,
                                    probePlan,
                                    cancellation,
                                    DecoderSlot(
                                        DecoderSampleKind.REFERENCE, index = 0,
                                        parallelism = 1, reused = true,
                                    ),
                                    it,
                                )
                            },
                        )
                    }
                }
            },
        )
        // The cache stores the single-unit plan, so any batched variant of it can match in the
        // lookup above.
        val cache = ProbeCache(hint, probePlan, probe, references)
        probeCache = cache
        return cache
    }

    // After `close`, the next `select` re-reads probes and rebuilds the references.
    override fun close() {
        probeCache = null
        standalone.clear()
    }

    // Reads track format and duration with one extractor, then reads each window from
    // `level2BaseWindowStarts` with a fresh extractor per window.
    private fun readProbe(source: SourceMedia): ProbeSource {
        val extractor = openAudioExtractor(context, source)
        val format: MediaFormat
        val mime: String
        val duration: Long
        try {
            val track = extractor.audioTrack()
            format = MediaFormat(extractor.getTrackFormat(track))
            mime = requireNotNull(format.getString(MediaFormat.KEY_MIME))
            duration = format.getLong(MediaFormat.KEY_DURATION)
        } finally {
            extractor.release()
        }
        val windows = level2BaseWindowStarts(duration)
        return ProbeSource(
            format,
            mime,
            windows.map { start -> readProbeBlock(source, start) },
        )
    }

    // Collects decoders whose supported types match the MIME type, ignoring case. For the PLATFORM
    // API it keeps only decoders with multi-frame input.
    private fun candidates(mime: String, batchApi: DecoderInputApi): List<MediaCodecInfo> =
        MediaCodecList(MediaCodecList.ALL_CODECS)
            .codecInfos
            .asSequence()
            .filterNot { it.isEncoder }
            .filter { info -> info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }
            .filter { info ->
                batchApi != DecoderInputApi.PLATFORM ||
                    info.getCapabilitiesForType(mime).isFeatureSupported(
                        MediaCodecInfo.CodecCapabilities.FEATURE_MultipleFrames,
                    )
            }
            // One codec per canonical name, preferring the non-alias entry.
            .groupBy { it.canonicalName }
            .map { (_, infos) -> infos.firstOrNull { !it.isAlias } ?: infos.first() }

    // Uses the platform's default decoder for the format and throws if there is none. The
    // canonical name falls back to the plain name when the codec list has no entry for it.
    private fun defaultPlan(format: MediaFormat): DecoderPlan {
        val name = requireNotNull(
            MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format),
        ) { "No decoder supports the audio format" }
        val canonicalName = MediaCodecList(MediaCodecList.ALL_CODECS)
            .codecInfos.firstOrNull { it.name == name }?.canonicalName ?: name
        return DecoderPlan(name, canonicalName, DecoderInputApi.SINGLE, 1)
    }

    // Seeks one second before the window start, clamped at zero, to the previous sync sample. It
    // then copies up to 264 units, stopping early at end of stream or on an empty read.
    private fun readProbeBlock(source: SourceMedia, startUs: Long): ProbeBlock {
        val extractor = openAudioExtractor(context, source)
        try {
            extractor.selectTrack(extractor.audioTrack())
            // The extra second gives the decoder pre-roll, so the measured units decode with
            // warmed-up state.
            extractor.seekTo(maxOf(0L, startUs - PROBE_PRE_ROLL_US), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val buffer = ByteBuffer.allocateDirect(MAX_PROBE_ACCESS_UNIT_BYTES)
            val units = mutableListOf<CodecAccessUnit>()
            while (units.size < PROBE_PRE_ROLL_AU + PROBE_MEASURED_AU) {
                val time = extractor.sampleTime
                if (time < 0) break
                buffer.clear()
                val length = extractor.readSampleData(buffer, 0)
                if (length <= 0) break
                units += CodecAccessUnit(
                    ByteArray(length).also { buffer.position(0); buffer[it] },
                    time,
                    codecInputFlags(extractor.sampleFlags),
                )
                if (!extractor.advance()) break
            }
            // A window with no readable units fails the whole probe.
            require(units.isNotEmpty()) { "No probe access units" }
            return ProbeBlock(units)
        } finally {
            extractor.release()
        }
    }

    // Hashes every PCM output chunk through a 64 KiB scratch array and reports the decode sample
    // to the lease. The native hasher is closed even when decoding throws.
    private fun decodeProbeWithSession(
        decoder: CodecCallbackSession,
        block: ProbeBlock,
        plan: DecoderPlan,
        cancellation: CancellationSignal,
        slot: DecoderSlot,
        lease: DecoderAttemptLease,
    ): ProbeDecode {
        val hasher = NativeXxh3Factory.create()
        try {
            val output = ByteArray(XXH3_CHUNK_BYTES)
            val result = decodeReadyPcm(
                decoder,
                ListCodecAccessUnitReader(block.units),
                plan,
                slot,
                cancellation,
            ) { buffer, infos ->
                digestOutput(buffer, infos, hasher, output)
            }
            lease.observed(result.sample)
            return ProbeDecode(result.bytes, hasher.digest(), pcmSignature(result.format))
        } finally {
            hasher.close()
        }
    }

    // Bounds the LEGACY batch size. For Opus it is the smallest over all windows of min(6, 5760 /
    // samples in the first packet); for example, 960-sample packets give 6 and 1920-sample packets
    // give 3. Other codecs allow 64.
    private fun probeMaximum(probe: ProbeSource): Int =
        if (legacyPacketPacking(probe.format) == CodecPacketPacking.OPUS) {
            probe.blocks.minOf { block ->
                val packet = OpusPacket.parse(block.units.first().data)
                // 5760 samples is 120 ms at 48 kHz, the longest Opus packet.
                minOf(MAX_LEGACY_OPUS_ACCESS_UNITS, OPUS_MAX_PACKET_SAMPLES / packet.samples)
            }
        } else {
            DECODER_MAX_ACCESS_UNITS
        }

    // Runs two rounds with one session and one thread per window. Round one compares fresh decodes
    // to `initial`, and round two flushes every session and compares to `reused`.
    private fun verifyThree(
        plan: DecoderPlan,
        probe: ProbeSource,
        references: List<ProbeReference>,
        cancellation: CancellationSignal,
        lease: DecoderAttemptLease,
    ) {
        val decoders = mutableListOf<CodecCallbackSession>()
        val executor = Executors.newFixedThreadPool(probe.blocks.size)
        try {
            val decoderFormat = configuredDecoderFormat(probe.format, plan)
            repeat(probe.blocks.size) { decoders += CodecCallbackSession(plan.codecName, decoderFormat) }
            for (reuse in listOf(false, true)) {
                cancellation.ensureAvailable()
                if (reuse) decoders.forEach(CodecCallbackSession::flush)
                val futures = decoders.mapIndexed { index, decoder ->
                    executor.submit(Callable {
                        decodeProbeWithSession(
                            decoder,
                            probe.blocks[index],
                            plan,
                            cancellation,
                            DecoderSlot(
                                DecoderSampleKind.ADMISSION, index, decoders.size, reuse,
                            ),
                            lease,
                        )
                    })
                }
                var failure: Throwable? = null
                // A single 20-second deadline covers all futures in a round, not each future
                // separately.
                val deadline = SystemClock.elapsedRealtimeNanos() +
                    TimeUnit.SECONDS.toNanos(PROBE_TIMEOUT_SECONDS)
                futures.forEachIndexed { index, future ->
                    try {
                        val remaining = deadline - SystemClock.elapsedRealtimeNanos()
                        // An expired deadline still waits at least 1 ns, so a late future ends in
                        // a TimeoutException, which is counted as a failure.
                        val actual = future.get(remaining.coerceAtLeast(1L), TimeUnit.NANOSECONDS)
                        val expected = if (reuse) references[index].reused else references[index].initial
                        check(actual.samePcmAs(expected)) {
                            "PCM mismatch in probe window $index reuse=$reuse"
                        }
                    } catch (error: ExecutionException) {
                        val cause = error.cause ?: error
                        // The first failure wins, except that an unavailable journal or a
                        // cancellation from a worker replaces it, because those must propagate
                        // rather than count as a rejection.
                        if (failure == null ||
                            cause is AttemptJournalUnavailable || cause is CancellationException
                        ) {
                            failure = cause
                        }
                    } catch (error: InterruptedException) {
                        throw error
                    } catch (error: Exception) {
                        failure = failure ?: error
                    }
                }
                // Every future in the round is inspected before throwing, so a mismatch in one
                // window cannot hide a cancellation in a later one.
                failure?.let { throw it }
            }
        } finally {
            // `shutdownNow` interrupts the workers, and the wait before closing lets them stop
            // using their sessions first. Errors from `close` are ignored so that every session
            // gets closed.
            executor.shutdownNow()
            try {
                executor.awaitTermination(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } finally {
                decoders.forEach { runCatching { it.close() } }
            }
        }
    }

    private companion object {
        const val LOG_TAG = "RiffDecoderTune"
        val LEGACY_BATCH_MIMES = setOf(
            MediaFormat.MIMETYPE_AUDIO_MPEG, MediaFormat.MIMETYPE_AUDIO_AAC,
        )
        /**
         * Only MP3, AAC and Opus go through probing and PCM admission.
         */
        val TUNED_MIMES = LEGACY_BATCH_MIMES +
            MediaFormat.MIMETYPE_AUDIO_OPUS
        const val PROBE_PRE_ROLL_AU = 8
        const val PROBE_MEASURED_AU = 256
        const val PROBE_PRE_ROLL_US = 1_000_000L
        /**
         * One MiB (1,048,576 bytes) per access-unit read buffer.
         */
        const val MAX_PROBE_ACCESS_UNIT_BYTES = 1 shl 20
        /**
         * 65,536 bytes per hashing chunk.
         */
        const val XXH3_CHUNK_BYTES = 64 * 1024
        const val PROBE_TIMEOUT_SECONDS = 20L
    }
}
