/*
 * Computes two 64-bit audio identities, a head-based high ID and a never-zero tail ID, from a
 * source that a subclass opens through openInput. The opened input is either an access-unit cursor
 * input or a random-access byte input read as RIFF/WAVE. Both public entry points run through
 * generateObserved, which opens and closes the input, runs the chosen hashing path and, when a
 * benchmark observer is set, records per-phase times, counts and any failure code. Access units
 * are hashed with index and size framing into intermediate components, and those components are
 * folded with a domain string, a mode byte and a channel descriptor into a final xxh3 digest. WAVE
 * inputs hash raw data bytes directly. The tail ID hashes a head window plus a window starting
 * three quarters of the way through the measured duration; in each case where that cannot work, it
 * reports the reason to onFullScan and hashes every unit instead.
 */
package link.roadio.cuegrain.identity

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Shared Media.ID v3.2 generator; subclasses open a source as one of the common random-access or
 * access-unit input contracts.
 */
abstract class MediaIdV32Generator<S : Any> {
    /**
     * Opens every xxh3 session used here; each session is closed by the method that opened it,
     * through use or finally.
     */
    private val xxh3Factory: MediaIdXxh3Factory
    /**
     * Copied into each benchmark sample only; it never enters a digest.
     */
    private val platform: String
    /**
     * Called only when a benchmark observer is present, to label the recorded sample.
     */
    private val describeSource: (S) -> String
    /**
     * When null, generateObserved records nothing and PhaseAccumulator never reads the clock.
     */
    private val benchmarkObserver: MediaIdBenchmarkObserver?
    private val onFullScan: (MediaIdV32FullScanReason) -> Unit
    /**
     * Clock for total and per-phase elapsed times; negative differences are clamped to zero
     * wherever they are read.
     */
    private val nanoTime: () -> Long
    /**
     * Inclusive upper bound checked against each access unit's reported encoded size before its
     * bytes are read.
     */
    private val maximumAccessUnitBytes: Int

    /**
     * @param maximumAccessUnitBytes Upper bound for the encoded size of one access unit.
     */
    constructor(
        xxh3Factory: MediaIdXxh3Factory,
        platform: String,
        describeSource: (S) -> String,
        benchmarkObserver: MediaIdBenchmarkObserver? = null,
        onFullScan: (MediaIdV32FullScanReason) -> Unit = {},
        nanoTime: () -> Long = System::nanoTime,
        maximumAccessUnitBytes: Int = DEFAULT_MAXIMUM_ACCESS_UNIT_BYTES,
    ) {
        // A zero or negative bound would reject every access unit, so it is refused at
        // construction.
        require(maximumAccessUnitBytes > 0)
        this.xxh3Factory = xxh3Factory
        this.platform = platform
        this.describeSource = describeSource
        this.benchmarkObserver = benchmarkObserver
        this.onFullScan = onFullScan
        this.nanoTime = nanoTime
        this.maximumAccessUnitBytes = maximumAccessUnitBytes
    }

    /** Generates the head-based ID from encoded access units or raw WAVE data. */
    fun generateHigh(source: S, cancellation: MediaIdentityCancellation): Long =
        generateObserved(source) { input, phases ->
            phases.measure(PHASE_HEAD_HASH) {
                // Access-unit inputs hash from the first unit up to the unique-payload target.
                // Random-access inputs are parsed as WAVE and hash about that many leading data
                // bytes. The whole dispatch is timed as the single head.hash phase.
                when (input) {
                    is MediaIdV32AccessUnitInput -> hashHighAccessUnits(input, cancellation)
                    is MediaIdV32RandomAccessInput -> hashWaveHigh(input, cancellation)
                    else -> throw MediaIdentityException(
                        "UNSUPPORTED_MEDIA_INPUT",
                        "Unsupported Media.ID input adapter",
                    )
                }
            }
        }

    /** Generates the tail ID from a head/tail window or a full scan; the result is never zero. */
    fun generateTail(source: S, cancellation: MediaIdentityCancellation): Long =
        generateObserved(source) { input, phases ->
            when (input) {
                is MediaIdV32AccessUnitInput -> hashAccessUnits(input, cancellation, phases)
                is MediaIdV32RandomAccessInput -> hashWaveTail(input, cancellation, phases)
                else -> throw MediaIdentityException(
                    "UNSUPPORTED_MEDIA_INPUT",
                    "Unsupported Media.ID input adapter",
                )
            }.let { it.copy(digest = normalizeTail(it.digest)) }
        }

    /**
     * Opens the input, runs operation with a shared PhaseAccumulator and returns the digest,
     * closing the input whether or not the operation throws. Failures are caught by runCatching so
     * that a sample can be recorded first; they are then rethrown unchanged by getOrThrow.
     */
    private fun generateObserved(
        source: S,
        operation: (MediaIdV32Input, PhaseAccumulator) -> Outcome,
    ): Long {
        val observer = benchmarkObserver
        // Null when there is no observer, so the clock is read only when a sample will be
        // recorded.
        val startedAt = if (observer == null) null else nanoTime()
        val phases = PhaseAccumulator(observer != null, nanoTime)
        var outcome: Outcome? = null
        var failure: Throwable? = null
        // outcome is assigned before use closes the input, so if closing throws, the sample
        // carries both the outcome and a failure.
        val result = runCatching {
            phases.measure(PHASE_INPUT_OPEN) { openInput(source) }.use { input -> operation(input, phases).also { outcome = it }.digest }
        }
        if (observer != null) {
            failure = result.exceptionOrNull()
            // sampleCount becomes null for zero, which every WAVE path reports, while
            // selectedOccurrences keeps the count clamped to Int.MAX_VALUE. The failure code is the
            // MediaIdentityException code, or otherwise the exception's simple class name.
            observer.record(
                MediaIdBenchmarkSample(
                    source = describeSource(source),
                    platform = platform,
                    implementation = this::class.simpleName ?: "MediaIdV32Generator",
                    success = failure == null,
                    elapsedNanos = (nanoTime() - checkNotNull(startedAt)).coerceAtLeast(0L),
                    sampleCount = outcome?.consumedUnits?.takeIf { it != 0L }?.toULong(),
                    selectedOccurrences = outcome?.consumedUnits?.toULong()?.coerceAtMost(Int.MAX_VALUE.toULong())?.toInt() ?: 0,
                    selectedPayloadBytes = outcome?.payloadBytes ?: 0L,
                    digest = outcome?.digest,
                    errorCode = failure?.let { if (it is MediaIdentityException) it.code else it::class.simpleName ?: "MEDIA_ID_FAILED" },
                    phasesElapsedNanos = phases.snapshot(),
                    identityVersion = IDENTITY_VERSION,
                    mode = outcome?.mode?.label,
                    terminationReason = outcome?.detail,
                ),
            )
        }
        // Returns the digest, or rethrows the captured failure only after the sample has been
        // recorded.
        return result.getOrThrow()
    }

    /**
     * Returns true when the input parses as a PCM, IEEE float or matching extensible WAVE. Only
     * UNSUPPORTED_WAVE_FORMAT maps to false, so malformed RIFF data still propagates as
     * MALFORMED_WAVE.
     */
    protected fun supportsWaveRaw(input: MediaIdV32RandomAccessInput): Boolean = try {
        parseWave(input)
        true
    } catch (exception: MediaIdentityException) {
        if (exception.code == "UNSUPPORTED_WAVE_FORMAT") false else throw exception
    }

    /**
     * Hashes access units from the start, each framed by its index and size, until the distinct
     * payload bytes reach UNIQUE_PAYLOAD_TARGET or the stream ends. It then folds the count and
     * the component digest into the high ID. Unlike the tail paths, it reads no timestamps.
     */
    private fun hashHighAccessUnits(
        input: MediaIdV32AccessUnitInput,
        cancellation: MediaIdentityCancellation,
    ): Outcome {
        // Null stays null and is encoded as an absent channel count; zero or a negative value
        // fails.
        val channelCount = validateChannelCount(input.channelCount)
        val digest = xxh3Factory.open()
        try {
            digest.update(HEAD_DOMAIN)
            var count = 0L
            var payloadBytes = 0L
            var uniqueBytes = 0L
            // Keys are the values returned by digest.hash(payload). A repeated key adds nothing to
            // uniqueBytes, so long runs of identical units do not end the window early.
            val hashes = HashSet<Long>()
            input.openCursor().use { cursor ->
                while (cursor.advance()) {
                    cancellation.ensureAvailable()
                    val encodedSize = cursor.encodedSize
                    // Checked before readEncodedBytes is called, so a unit with an out-of-range
                    // size is refused without reading it.
                    if (encodedSize <= 0 || encodedSize > maximumAccessUnitBytes) {
                        throw MediaIdentityException(
                            "INVALID_AUDIO_PACKET",
                            "Encoded access-unit size is outside 1..$maximumAccessUnitBytes: $encodedSize",
                        )
                    }
                    val payload = cursor.readEncodedBytes()
                    // The bytes read must match the size reported before reading; a mismatch fails
                    // instead of hashing a partial unit.
                    if (payload.size != encodedSize) {
                        throw MediaIdentityException(
                            "TRUNCATED_AUDIO_PACKET",
                            "Encoded access-unit size changed: expected=$encodedSize actual=${payload.size}",
                        )
                    }
                    if (hashes.add(digest.hash(payload))) {
                        uniqueBytes = checkedPayloadAdd(uniqueBytes, payload.size.toLong())
                    }
                    payloadBytes = checkedPayloadAdd(payloadBytes, payload.size.toLong())
                    // A duplicate unit is still hashed in sequence; only the stop condition
                    // ignores it.
                    updateComponent(digest, count, payload)
                    count = checkedCountIncrement(count)
                    // The break comes after hashing, so the unit that crosses the target is
                    // included. For example, 100 KiB unique so far plus a new 40 KiB unit reaches
                    // 140 KiB, and that unit is the last one hashed.
                    if (uniqueBytes >= UNIQUE_PAYLOAD_TARGET) break
                }
            }
            if (count == 0L) throw MediaIdentityException("NO_AUDIO_PACKETS", "No encoded audio access units")
            val component = digest.digest()
            // Binds domain, mode byte, channel descriptor, unit count and component digest as
            // fixed-width big-endian fields. The same component under another mode or channel
            // count therefore gives a different ID.
            val final = xxh3Factory.open().use { finalDigest ->
                finalDigest.update(HIGH_ID_DOMAIN)
                finalDigest.update(byteArrayOf(Mode.ACCESS_UNITS.value))
                finalDigest.writeChannelDescriptor(channelCount)
                finalDigest.update(uint64(count))
                finalDigest.update(uint64(component))
                finalDigest.digest()
            }
            return Outcome(final, count, payloadBytes, Mode.ACCESS_UNITS, "HEAD")
        } finally {
            digest.close()
        }
    }

    /**
     * Reads the first consume bytes of WAVE data into one array and hashes them after a length
     * prefix. The reported unit count is zero because this path has no access units.
     */
    private fun hashWaveHigh(
        input: MediaIdV32RandomAccessInput,
        cancellation: MediaIdentityCancellation,
    ): Outcome {
        val wave = parseWave(input)
        cancellation.ensureAvailable()
        if (wave.dataLength == 0L) {
            throw MediaIdentityException("NO_AUDIO_PACKETS", "WAVE data chunk is empty")
        }
        // Rounds the target up to whole blocks so that the sample ends on a block boundary. For
        // example, blockAlign 6 gives floorDiv(131072 + 5, 6) = 21846 blocks, which is 131076
        // bytes.
        val blocks = Math.floorDiv(Math.addExact(UNIQUE_PAYLOAD_TARGET, wave.blockAlign - 1L), wave.blockAlign)
        val sampledBytes = Math.multiplyExact(blocks, wave.blockAlign)
        // Short data is hashed whole. parseWave already made dataLength a multiple of blockAlign,
        // so either choice ends on a block boundary.
        val consume = minOf(wave.dataLength, sampledBytes)
        // blockAlign comes from a 16-bit field, so sampledBytes stays below 200000 and this holds
        // for any parsed WAVE.
        require(consume <= Int.MAX_VALUE)
        val bytes = ByteArray(consume.toInt())
        input.readFully(wave.dataOffset, bytes)
        cancellation.ensureAvailable()
        val value = xxh3Factory.open().use { digest ->
            digest.update(HIGH_ID_DOMAIN)
            digest.update(byteArrayOf(Mode.WAVE_RAW.value))
            digest.writeChannelDescriptor(wave.channelCount)
            digest.update(uint64(consume))
            digest.update(bytes)
            digest.digest()
        }
        return Outcome(value, 0L, consume, Mode.WAVE_RAW, "HEAD")
    }

    /**
     * Checks the duration, scans the head, places the tail window at three quarters of the
     * measured duration, then scans the tail. Every condition that rules out two separate windows
     * falls back to fullOutcome with a matching reason. Only a sufficient, non-overlapping tail
     * yields the HEAD_TAIL identity.
     */
    private fun hashAccessUnits(
        input: MediaIdV32AccessUnitInput,
        cancellation: MediaIdentityCancellation,
        phases: PhaseAccumulator,
    ): Outcome {
        val channelCount = validateChannelCount(input.channelCount)
        val duration = input.durationUs
        // Without a positive duration there is nowhere to place the tail window, so every unit is
        // hashed with reason TIMING.
        if (duration == null || duration <= 0L) {
            return fullOutcome(input, channelCount, cancellation, phases, MediaIdV32FullScanReason.TIMING)
        }
        val head = when (val result = scanHead(input, cancellation, phases)) {
            is HeadResult.CompleteFull -> return finishFull(channelCount, result.component, phases)
            HeadResult.InvalidTiming -> return fullOutcome(
                input,
                channelCount,
                cancellation,
                phases,
                MediaIdV32FullScanReason.TIMING,
            )
            is HeadResult.Window -> result
        }
        // The duration is compared in source time here; later steps use times relative to the
        // first unit.
        if (duration <= head.firstSourceTimeUs) {
            return fullOutcome(input, channelCount, cancellation, phases, MediaIdV32FullScanReason.TIMING)
        }
        val measuredDuration = duration - head.firstSourceTimeUs
        // A head window reaching the end of the measured duration leaves no room for a separate
        // tail.
        if (measuredDuration <= head.endUs) {
            return fullOutcome(input, channelCount, cancellation, phases, MediaIdV32FullScanReason.TIMING)
        }
        // Computes floor(measuredDuration * 3 / 4) without the multiplication overflowing. For
        // example, 10 gives 10 / 4 * 3 = 6 plus 2 * 3 / 4 = 1, for a total of 7.
        val tailDuration = measuredDuration / 4 * 3 + measuredDuration % 4 * 3 / 4
        // Seek target in source time; for example, a first unit at 500000 µs and a tailDuration of
        // 750000 give a seek to 1250000.
        val tailSourceStart = checkedTimeAdd(head.firstSourceTimeUs, tailDuration)
        val tail = try {
            scanTail(
                input,
                tailSourceStart,
                tailDuration,
                head.firstSourceTimeUs,
                head.endUs,
                cancellation,
                phases,
            )
        } catch (failure: MediaIdentityException) {
            // Seek and timing failures from the tail scan turn into a full scan with the matching
            // reason; any other code propagates.
            when (failure.code) {
                "SEEK_UNAVAILABLE" -> return fullOutcome(
                    input,
                    channelCount,
                    cancellation,
                    phases,
                    MediaIdV32FullScanReason.SEEK,
                )
                "UNUSABLE_AUDIO_TIMING" -> return fullOutcome(
                    input,
                    channelCount,
                    cancellation,
                    phases,
                    MediaIdV32FullScanReason.TIMING,
                )
                else -> throw failure
            }
        }
        when (tail) {
            // The first kept tail unit lies before the end of the head window, so the two windows
            // would share units.
            TailResult.Overlap -> return fullOutcome(
                input,
                channelCount,
                cancellation,
                phases,
                MediaIdV32FullScanReason.OVERLAP,
            )
            // The stream ended before the tail reached the unique-payload target.
            TailResult.Insufficient -> return fullOutcome(
                input,
                channelCount,
                cancellation,
                phases,
                MediaIdV32FullScanReason.TAIL,
            )
            is TailResult.Sufficient -> {
                // tailDuration is bound into the identity as the window start, so equal head and
                // tail components under a different duration give a different ID.
                val digest = phases.measure(PHASE_IDENTITY_HASH) {
                    finalHeadTail(channelCount, head.component, tailDuration, tail.component)
                }
                // The reported count and bytes cover the two windows only, not the whole stream.
                return Outcome(
                    digest,
                    checkedCountAdd(head.component.count, tail.component.count),
                    checkedPayloadAdd(head.component.payloadBytes, tail.component.payloadBytes),
                    Mode.ACCESS_UNITS,
                    Strategy.HEAD_TAIL.label,
                )
            }
        }
    }

    /**
     * Feeds every unit from the start to both a head digest and a full digest. It returns Window
     * once the unique target is met, CompleteFull if the stream ends first, and InvalidTiming for
     * a missing, negative or decreasing timestamp. The parallel full digest means an early end
     * costs a single pass.
     */
    private fun scanHead(
        input: MediaIdV32AccessUnitInput,
        cancellation: MediaIdentityCancellation,
        phases: PhaseAccumulator,
    ): HeadResult {
        val headDigest = phases.measure(PHASE_HEAD_XXH3_OPEN) { xxh3Factory.open() }
        val fullDigest = phases.measure(PHASE_FULL_XXH3_OPEN) { xxh3Factory.open() }
        try {
            headDigest.update(HEAD_DOMAIN)
            fullDigest.update(FULL_DOMAIN)
            var firstSourceTime: Long? = null
            // Starting at -1 lets the first unit, at relative time 0, pass the ordering check.
            var previousTime = -1L
            var count = 0L
            var payloadBytes = 0L
            var uniqueBytes = 0L
            val hashes = HashSet<Long>()
            input.openCursor().use { cursor ->
                while (cursor.advance()) {
                    cancellation.ensureAvailable()
                    val current = cursor.presentationTimeUs ?: return HeadResult.InvalidTiming
                    // The first unit's timestamp becomes the origin for every relative time.
                    val start = firstSourceTime ?: current.also { firstSourceTime = it }
                    val relative = current - start
                    // Equal timestamps are accepted while hashing; decreasing ones are not.
                    if (current < 0L || relative < 0L || relative < previousTime) return HeadResult.InvalidTiming
                    // The target is tested at the top of the next iteration, so the unit found
                    // here is never hashed; it only supplies endUs.
                    if (uniqueBytes >= UNIQUE_PAYLOAD_TARGET) {
                        // The window ends at the first access unit strictly after the last hashed one.
                        if (relative <= previousTime) return HeadResult.InvalidTiming
                        // For example, if units sit at 0, 20000 and 40000, the target is met after
                        // the 40000 unit, and the next unit is at 60000, then endUs is 60000.
                        return HeadResult.Window(
                            Component(count, payloadBytes, headDigest.digest()),
                            start,
                            relative,
                        )
                    }
                    val payload = readAccessUnit(cursor, count, phases, PHASE_HEAD_PAYLOAD_READ)
                    if (hashes.add(headDigest.hash(payload))) uniqueBytes = checkedPayloadAdd(uniqueBytes, payload.size.toLong())
                    updateComponent(headDigest, count, payload)
                    // Both digests take identical framing, so CompleteFull's component equals what
                    // hashFull produces for the same units.
                    updateComponent(fullDigest, count, payload)
                    count = checkedCountIncrement(count)
                    payloadBytes = checkedPayloadAdd(payloadBytes, payload.size.toLong())
                    previousTime = relative
                }
            }
            // An empty stream fails here instead of producing an identity.
            if (count == 0L) throw MediaIdentityException("NO_AUDIO_PACKETS", "No encoded audio access units")
            // Reached only when the stream ended before the unique target, so every unit went into
            // fullDigest.
            return HeadResult.CompleteFull(Component(count, payloadBytes, fullDigest.digest()))
        } finally {
            headDigest.close()
            fullDigest.close()
        }
    }

    /**
     * Opens a cursor at sourceTimeUs and hashes from the first unit whose relative time is at
     * least requestedStartUs until the unique target is met. Earlier units returned after the seek
     * are skipped but still checked for timing. Timing problems throw UNUSABLE_AUDIO_TIMING, which
     * hashAccessUnits turns into a full scan.
     */
    private fun scanTail(
        input: MediaIdV32AccessUnitInput,
        sourceTimeUs: Long,
        requestedStartUs: Long,
        firstSourceTimeUs: Long,
        headEndUs: Long,
        cancellation: MediaIdentityCancellation,
        phases: PhaseAccumulator,
    ): TailResult {
        val digest = phases.measure(PHASE_TAIL_XXH3_OPEN) { xxh3Factory.open() }
        try {
            digest.update(TAIL_DOMAIN)
            var count = 0L
            var payloadBytes = 0L
            var uniqueBytes = 0L
            val hashes = HashSet<Long>()
            var windowStarted = false
            var previousRelative: Long? = null
            input.openCursor(sourceTimeUs).use { cursor ->
                while (cursor.advance()) {
                    cancellation.ensureAvailable()
                    val current = cursor.presentationTimeUs ?: throw timingFailure()
                    val relative = current - firstSourceTimeUs
                    // Unlike scanHead, the origin is the head's first source time, not the first
                    // unit after the seek.
                    if (current < 0L || relative < 0L || previousRelative?.let { relative < it } == true) throw timingFailure()
                    previousRelative = relative
                    // Skipped units still update previousRelative, so ordering is enforced across
                    // the skip.
                    if (!windowStarted && relative < requestedStartUs) continue
                    if (!windowStarted) {
                        // Checked only on the first kept unit. For example, with headEndUs 200000,
                        // a first kept unit at relative 150000 means the windows would share
                        // units.
                        if (relative < headEndUs) return TailResult.Overlap
                        windowStarted = true
                    }
                    val payload = readAccessUnit(cursor, count, phases, PHASE_TAIL_PAYLOAD_READ)
                    if (hashes.add(digest.hash(payload))) uniqueBytes = checkedPayloadAdd(uniqueBytes, payload.size.toLong())
                    updateComponent(digest, count, payload)
                    count = checkedCountIncrement(count)
                    payloadBytes = checkedPayloadAdd(payloadBytes, payload.size.toLong())
                    // Returns as soon as the target is reached, including the crossing unit.
                    if (uniqueBytes >= UNIQUE_PAYLOAD_TARGET) return TailResult.Sufficient(
                        Component(count, payloadBytes, digest.digest()),
                    )
                }
            }
            // The stream ended before the tail collected enough distinct payload.
            return TailResult.Insufficient
        } finally {
            digest.close()
        }
    }

    /**
     * Reports the reason to onFullScan before hashing, so the callback runs even if the full scan
     * then fails.
     */
    private fun fullOutcome(
        input: MediaIdV32AccessUnitInput,
        channelCount: Int?,
        cancellation: MediaIdentityCancellation,
        phases: PhaseAccumulator,
        reason: MediaIdV32FullScanReason,
    ): Outcome {
        onFullScan(reason)
        return finishFull(channelCount, hashFull(input, cancellation, phases), phases)
    }

    /**
     * Reads every unit from the start with no timestamp checks, so it also serves inputs whose
     * timing was rejected; an empty stream fails.
     */
    private fun hashFull(
        input: MediaIdV32AccessUnitInput,
        cancellation: MediaIdentityCancellation,
        phases: PhaseAccumulator,
    ): Component {
        val digest = phases.measure(PHASE_FULL_XXH3_OPEN) { xxh3Factory.open() }
        try {
            digest.update(FULL_DOMAIN)
            var count = 0L
            var payloadBytes = 0L
            input.openCursor().use { cursor ->
                while (cursor.advance()) {
                    cancellation.ensureAvailable()
                    val payload = readAccessUnit(cursor, count, phases, PHASE_FULL_PAYLOAD_READ)
                    updateComponent(digest, count, payload)
                    count = checkedCountIncrement(count)
                    payloadBytes = checkedPayloadAdd(payloadBytes, payload.size.toLong())
                }
            }
            if (count == 0L) throw MediaIdentityException("NO_AUDIO_PACKETS", "No encoded audio access units")
            return Component(count, payloadBytes, digest.digest())
        } finally {
            digest.close()
        }
    }

    /**
     * Folds a full-scan component into the tail identity and labels the outcome FULL.
     */
    private fun finishFull(
        channelCount: Int?,
        component: Component,
        phases: PhaseAccumulator,
    ): Outcome {
        val digest = phases.measure(PHASE_IDENTITY_HASH) { finalFull(channelCount, component) }
        return Outcome(
            digest,
            component.count,
            component.payloadBytes,
            Mode.ACCESS_UNITS,
            Strategy.FULL.label,
        )
    }

    /**
     * Field order and widths are part of the identity. The mode and strategy bytes keep this apart
     * from finalFull, which shares TAIL_ID_DOMAIN.
     */
    private fun finalHeadTail(channelCount: Int?, head: Component, requestedStartUs: Long, tail: Component): Long =
        xxh3Factory.open().use { digest ->
            digest.update(TAIL_ID_DOMAIN)
            digest.update(byteArrayOf(Mode.ACCESS_UNITS.value))
            digest.writeChannelDescriptor(channelCount)
            digest.update(byteArrayOf(Strategy.HEAD_TAIL.value))
            digest.update(uint64(head.count))
            digest.update(uint64(head.digest))
            digest.update(uint64(requestedStartUs))
            digest.update(uint64(tail.count))
            digest.update(uint64(tail.digest))
            digest.digest()
        }

    /**
     * Matches finalHeadTail up to the strategy byte, which keeps a full-scan ID apart from a
     * head/tail ID built over equal fields.
     */
    private fun finalFull(channelCount: Int?, full: Component): Long =
        xxh3Factory.open().use { digest ->
            digest.update(TAIL_ID_DOMAIN)
            digest.update(byteArrayOf(Mode.ACCESS_UNITS.value))
            digest.writeChannelDescriptor(channelCount)
            digest.update(byteArrayOf(Strategy.FULL.value))
            digest.update(uint64(full.count))
            digest.update(uint64(full.digest))
            digest.digest()
        }

    /**
     * Hashes the entire WAVE data chunk, after its length, in FULL_WAVE_BUFFER_BYTES pieces so
     * that memory stays bounded. Parsing and hashing are timed as separate phases.
     */
    private fun hashWaveTail(
        input: MediaIdV32RandomAccessInput,
        cancellation: MediaIdentityCancellation,
        phases: PhaseAccumulator,
    ): Outcome {
        val wave = phases.measure(PHASE_WAVE_PARSE) { parseWave(input) }
        cancellation.ensureAvailable()
        if (wave.dataLength == 0L) {
            throw MediaIdentityException("NO_AUDIO_PACKETS", "WAVE data chunk is empty")
        }
        val digest = phases.measure(PHASE_IDENTITY_HASH) { xxh3Factory.open().use { value ->
            value.update(TAIL_ID_DOMAIN)
            value.update(byteArrayOf(Mode.WAVE_RAW.value))
            value.writeChannelDescriptor(wave.channelCount)
            value.update(uint64(wave.dataLength))
            val buffer = ByteArray(FULL_WAVE_BUFFER_BYTES)
            var remaining = wave.dataLength
            var position = 0L
            while (remaining != 0L) {
                cancellation.ensureAvailable()
                // The last piece is the remainder; for example, 2.5 MiB of data is read as 1 MiB,
                // 1 MiB, then 0.5 MiB.
                val consume = minOf(buffer.size.toLong(), remaining).toInt()
                input.readFully(wave.dataOffset + position, buffer, 0, consume)
                value.update(buffer, 0, consume)
                position += consume
                remaining -= consume
            }
            value.digest()
        } }
        return Outcome(digest, 0L, wave.dataLength, Mode.WAVE_RAW, Strategy.FULL.label)
    }

    /**
     * Checks the index and the announced size, then reads one unit and verifies its length. The
     * head, tail and full scans all share this step.
     */
    private fun readAccessUnit(
        cursor: MediaIdV32AccessUnitCursor,
        index: Long,
        phases: PhaseAccumulator,
        phase: String,
    ): ByteArray {
        // The comparison is unsigned. updateComponent writes the index as 32 bits, so larger
        // indices are refused here.
        if (index.toULong() > UINT32_MAX.toULong()) {
            throw MediaIdentityException("TOO_MANY_AUDIO_PACKETS", "Access-unit index exceeds uint32")
        }
        val encodedSize = cursor.encodedSize
        if (encodedSize <= 0 || encodedSize > maximumAccessUnitBytes) {
            throw MediaIdentityException(
                "INVALID_AUDIO_PACKET",
                "Encoded access-unit size is outside 1..$maximumAccessUnitBytes: $encodedSize",
            )
        }
        val payload = phases.measure(phase) { cursor.readEncodedBytes() }
        if (payload.size != encodedSize) {
            throw MediaIdentityException(
                "TRUNCATED_AUDIO_PACKET",
                "Encoded access-unit size changed: expected=$encodedSize actual=${payload.size}",
            )
        }
        return payload
    }

    /**
     * Writes the index and byte size as two big-endian 32-bit values before the payload, so unit
     * boundaries and order are part of the digest. For example, index 3 with size 100 writes 00 00
     * 00 03 00 00 00 64.
     */
    private fun updateComponent(digest: MediaIdXxh3Session, index: Long, bytes: ByteArray) {
        digest.update(uint32Pair(index, bytes.size))
        digest.update(bytes)
    }

    /**
     * Walks RIFF chunks from offset 12 up to the declared RIFF end, keeping exactly one fmt chunk
     * and one data chunk and skipping all others. Missing, repeated, out-of-bounds or
     * non-block-aligned chunks throw MALFORMED_WAVE.
     */
    private fun parseWave(input: MediaIdV32RandomAccessInput): WaveFormat {
        if (input.size < 12L) throw invalidWave("RIFF/WAVE header is truncated")
        val header = ByteArray(12)
        input.readFully(0, header)
        if (!header.regionMatchesAscii(0, "RIFF") || !header.regionMatchesAscii(8, "WAVE")) {
            throw invalidWave("Source is not RIFF/WAVE")
        }
        // The RIFF size field counts the bytes after its own 8-byte header, hence the +8.
        val riffEnd = checkedWaveAdd(8L, uint32Le(header, 4))
        if (riffEnd > input.size || riffEnd < 12L) throw invalidWave("RIFF length exceeds source bounds")
        val chunkHeader = ByteArray(8)
        var offset = 12L
        var format: WaveFormatChunk? = null
        var data: WaveDataChunk? = null
        // Stops when fewer than 8 bytes remain for another chunk header; any trailing bytes are
        // ignored.
        while (offset + 8L <= riffEnd) {
            input.readFully(offset, chunkHeader)
            val length = uint32Le(chunkHeader, 4)
            val payloadOffset = offset + 8L
            val payloadEnd = checkedWaveAdd(payloadOffset, length)
            // RIFF pads odd-length chunks to an even size. For example, a 5-byte chunk with
            // payload at offset 20 ends at 25, and the next header starts at 26.
            val next = checkedWaveAdd(payloadEnd, length and 1L)
            // The pad byte must also fit, so an odd chunk ending exactly at riffEnd fails.
            if (payloadEnd > riffEnd || next > riffEnd) throw invalidWave("WAVE chunk exceeds RIFF bounds")
            when {
                chunkHeader.regionMatchesAscii(0, "fmt ") -> {
                    if (format != null) throw invalidWave("Multiple fmt chunks are unsupported")
                    format = parseWaveFormat(input, payloadOffset, length)
                }
                chunkHeader.regionMatchesAscii(0, "data") -> {
                    if (data != null) throw invalidWave("Multiple data chunks are unsupported")
                    data = WaveDataChunk(payloadOffset, length)
                }
            }
            offset = next
        }
        val resolvedFormat = format ?: throw invalidWave("WAVE fmt chunk is missing")
        val resolvedData = data ?: throw invalidWave("WAVE data chunk is missing")
        // Makes dataLength a whole number of blocks, which hashWaveHigh relies on.
        if (resolvedData.length % resolvedFormat.blockAlign != 0L) {
            throw invalidWave("WAVE data is not blockAlign-complete")
        }
        return WaveFormat(
            resolvedFormat.channelCount,
            resolvedFormat.blockAlign,
            resolvedData.offset,
            resolvedData.length,
        )
    }

    /**
     * Reads at most 40 bytes. Offsets 0, 2 and 12 hold the format tag, channel count and block
     * alignment of the standard WAVE fmt layout. Extensible formats also need a value of at least
     * 22 at offset 16, a PCM or float tag at offset 24, and bytes 26 to 40 equal to
     * EXTENSIBLE_GUID_TAIL.
     */
    private fun parseWaveFormat(
        input: MediaIdV32RandomAccessInput,
        offset: Long,
        length: Long,
    ): WaveFormatChunk {
        if (length < 16L) throw invalidWave("WAVE fmt chunk is shorter than 16 bytes")
        val buffer = ByteArray(minOf(length, 40L).toInt())
        input.readFully(offset, buffer)
        val wireFormat = uint16Le(buffer, 0)
        val channelCount = uint16Le(buffer, 2)
        val blockAlign = uint16Le(buffer, 12)
        if (channelCount == 0 || blockAlign == 0) throw invalidWave("Invalid channel count or blockAlign")
        val supported = wireFormat == WAVE_FORMAT_PCM || wireFormat == WAVE_FORMAT_IEEE_FLOAT ||
            wireFormat == WAVE_FORMAT_EXTENSIBLE && length >= 40L && uint16Le(buffer, 16) >= 22 &&
            uint16Le(buffer, 24) in setOf(WAVE_FORMAT_PCM, WAVE_FORMAT_IEEE_FLOAT) && buffer.copyOfRange(26, 40).contentEquals(EXTENSIBLE_GUID_TAIL)
        if (!supported) {
            // This distinct code lets supportsWaveRaw answer false instead of failing.
            throw MediaIdentityException("UNSUPPORTED_WAVE_FORMAT", "Compressed or unsupported WAVE format: $wireFormat")
        }
        return WaveFormatChunk(channelCount, blockAlign.toLong())
    }

    /**
     * A presence byte comes before the count, so an absent count differs from every value; 2
     * channels writes 01 00 00 00 02.
     */
    private fun MediaIdXxh3Session.writeChannelDescriptor(channelCount: Int?) {
        if (channelCount == null) {
            update(byteArrayOf(0))
        } else {
            update(byteArrayOf(1))
            update(uint32(channelCount.toLong()))
        }
    }

    private fun validateChannelCount(value: Int?): Int? {
        if (value != null && value <= 0) {
            throw MediaIdentityException("INVALID_CHANNEL_COUNT", "Channel count must be positive when present: $value")
        }
        return value
    }

    /**
     * A non-zero digest passes unchanged. Zero is replaced by the first non-zero hash of
     * ZERO_TAIL_DOMAIN with a salt counting up from 0, so the tail ID is never zero.
     */
    private fun normalizeTail(value: Long): Long {
        if (value != 0L) return value
        var salt = 0L
        while (true) {
            val digest = xxh3Factory.open().use { writer ->
                writer.update(ZERO_TAIL_DOMAIN)
                writer.update(uint64(salt))
                writer.digest()
            }
            if (digest != 0L) return digest
            salt = Math.addExact(salt, 1L)
        }
    }

    /**
     * Turns overflow into a coded MediaIdentityException, so the recorded failure carries
     * MEDIA_ID_TIMING_OVERFLOW.
     */
    private fun checkedTimeAdd(left: Long, right: Long): Long = try {
        Math.addExact(left, right)
    } catch (exception: ArithmeticException) {
        throw MediaIdentityException("MEDIA_ID_TIMING_OVERFLOW", "Media.ID seek timestamp overflowed", exception)
    }

    /**
     * Rejects a negative right operand as well as overflow, so chunk offsets only move forward.
     */
    private fun checkedWaveAdd(left: Long, right: Long): Long =
        if (right < 0L || Long.MAX_VALUE - left < right) {
            throw invalidWave("WAVE length overflow")
        } else {
            left + right
        }

    private fun invalidWave(message: String): MediaIdentityException =
        MediaIdentityException("MALFORMED_WAVE", message)

    private fun timingFailure(): MediaIdentityException =
        MediaIdentityException("UNUSABLE_AUDIO_TIMING", "Access-unit timing is unusable")

    /**
     * The returned input must be one of the two adapter types, or hashing fails with
     * UNSUPPORTED_MEDIA_INPUT; generateObserved closes it.
     */
    protected abstract fun openInput(source: S): MediaIdV32Input

    /**
     * detail becomes the sample's strategy label; consumedUnits is zero on the WAVE paths.
     */
    private data class Outcome(
        val digest: Long,
        val consumedUnits: Long,
        val payloadBytes: Long,
        val mode: Mode,
        val detail: String,
    )

    /**
     * An intermediate digest together with the unit count and payload bytes it covers.
     */
    private data class Component(
        val count: Long,
        val payloadBytes: Long,
        val digest: Long,
    )

    /**
     * Sums elapsed time per phase name; when disabled, it runs each operation without reading the
     * clock.
     */
    private class PhaseAccumulator(
        private val enabled: Boolean,
        private val nanoTime: () -> Long,
    ) {
        private val elapsed = linkedMapOf<String, Long>()

        fun <T> measure(name: String, operation: () -> T): T {
            if (!enabled) return operation()
            val startedAt = nanoTime()
            try {
                return operation()
            } finally {
                // Runs in finally, so time is recorded even when the operation throws; the sum
                // saturates at Long.MAX_VALUE.
                val next = saturatedAdd(elapsed[name] ?: 0L, (nanoTime() - startedAt).coerceAtLeast(0L))
                elapsed[name] = next
            }
        }

        /**
         * Returns a copy in first-measured order, so later measurements do not change a recorded
         * sample.
         */
        fun snapshot(): Map<String, Long> = elapsed.toMap()
    }

    /**
     * Window carries the head component plus the origin and end times that place the tail.
     */
    private sealed interface HeadResult {
        data class Window(
            val component: Component,
            val firstSourceTimeUs: Long,
            val endUs: Long,
        ) : HeadResult
        data class CompleteFull(val component: Component) : HeadResult
        data object InvalidTiming : HeadResult
    }

    /**
     * Overlap and Insufficient each lead to a full scan with their own reason.
     */
    private sealed interface TailResult {
        data class Sufficient(val component: Component) : TailResult
        data object Insufficient : TailResult
        data object Overlap : TailResult
    }

    private data class WaveFormat(
        val channelCount: Int,
        val blockAlign: Long,
        val dataOffset: Long,
        val dataLength: Long,
    )

    private data class WaveFormatChunk(
        val channelCount: Int,
        val blockAlign: Long,
    )

    private data class WaveDataChunk(
        val offset: Long,
        val length: Long,
    )

    /**
     * value is written into digests, so changing it changes every ID; label is only reported.
     */
    private enum class Mode(val value: Byte, val label: String) {
        ACCESS_UNITS(0, "ACCESS_UNITS"),
        WAVE_RAW(1, "WAVE_RAW"),
    }

    /**
     * value is written into tail digests, so changing it changes every tail ID; label becomes the
     * outcome detail.
     */
    private enum class Strategy(val value: Byte, val label: String) {
        HEAD_TAIL(0, "HEAD_TAIL"),
        FULL(1, "FULL"),
    }

    private enum class Termination(val value: Byte, val label: String) {
        END_OF_STREAM(0, "END_OF_STREAM"),
        HASH_SIZE_REACHED(1, "HASH_SIZE_REACHED"),
    }

    companion object {
        /**
         * Reported in each sample as identityVersion.
         */
        const val IDENTITY_VERSION = "MDIA-ID-V3.2"
        const val DEFAULT_MAXIMUM_ACCESS_UNIT_BYTES = 4 * 1024 * 1024
        /**
         * Distinct payload bytes each window collects before it stops.
         */
        const val UNIQUE_PAYLOAD_TARGET = 128L * 1024L
        /**
         * Size of the single buffer used when hashing full WAVE data.
         */
        const val FULL_WAVE_BUFFER_BYTES = 1024 * 1024

        private const val PHASE_INPUT_OPEN = "input.open"
        private const val PHASE_HEAD_HASH = "head.hash"
        private const val PHASE_HEAD_PAYLOAD_READ = "head.payload_read"
        private const val PHASE_FULL_PAYLOAD_READ = "full.payload_read"
        private const val PHASE_HEAD_XXH3_OPEN = "head.xxh3.open"
        private const val PHASE_FULL_XXH3_OPEN = "full.xxh3.open"
        private const val PHASE_TAIL_XXH3_OPEN = "tail.xxh3.open"
        private const val PHASE_IDENTITY_HASH = "identity.hash"
        private const val PHASE_TAIL_PAYLOAD_READ = "tail.payload_read"
        private const val PHASE_WAVE_PARSE = "wave.parse"

        /**
         * A separate prefix for each digest role keeps identical bytes hashed in different roles
         * from giving the same value.
         */
        private val HIGH_ID_DOMAIN = "MDIA-ID-V3.2-HIGH-ID".toByteArray(Charsets.US_ASCII)
        private val TAIL_ID_DOMAIN = "MDIA-ID-V3.2-TAIL-ID".toByteArray(Charsets.US_ASCII)
        private val ZERO_TAIL_DOMAIN = "MDIA-ID-V3.2-ZERO-TAIL".toByteArray(Charsets.US_ASCII)
        private val HEAD_DOMAIN = "MDIA-ID-V3.2-HEAD".toByteArray(Charsets.US_ASCII)
        private val TAIL_DOMAIN = "MDIA-ID-V3.2-TAIL".toByteArray(Charsets.US_ASCII)
        private val FULL_DOMAIN = "MDIA-ID-V3.2-FULL".toByteArray(Charsets.US_ASCII)
        private val EXTENSIBLE_GUID_TAIL = byteArrayOf(
            0, 0, 0, 0, 0x10, 0, (0x80).toByte(), 0,
            0, (0xAA).toByte(), 0, 0x38, (0x9B).toByte(), 0x71,
        )
        private const val WAVE_FORMAT_PCM = 0x0001
        private const val WAVE_FORMAT_IEEE_FLOAT = 0x0003
        private const val WAVE_FORMAT_EXTENSIBLE = 0xFFFE
        /**
         * Largest unsigned 32-bit value, also used as the mask for little-endian reads.
         */
        private const val UINT32_MAX = 0xFFFF_FFFFL

        /**
         * Treats the count as unsigned 64-bit; -1L is the unsigned maximum, so only that value
         * cannot be incremented.
         */
        private fun checkedCountIncrement(value: Long): Long =
            if (value == -1L) {
                throw MediaIdentityException("MEDIA_ID_COUNT_OVERFLOW", "Access-unit count overflowed")
            } else {
                value + 1L
            }

        /**
         * -1L - left is the unsigned headroom. For example, left = -2L leaves 1, so a right of 2
         * overflows.
         */
        private fun checkedCountAdd(left: Long, right: Long): Long =
            if ((-1L - left).toULong() < right.toULong()) {
                throw MediaIdentityException("MEDIA_ID_COUNT_OVERFLOW", "Access-unit count overflowed")
            } else {
                left + right
            }

        /**
         * Byte totals stay within signed Long, and negative sizes are refused.
         */
        private fun checkedPayloadAdd(left: Long, right: Long): Long =
            if (right < 0L || Long.MAX_VALUE - left < right) {
                throw MediaIdentityException(
                    "MEDIA_ID_PAYLOAD_OVERFLOW",
                    "Media.ID payload byte count overflowed",
                )
            } else {
                left + right
            }

        /**
         * Compares each byte as unsigned against the character code; callers keep offset plus
         * length within the array.
         */
        private fun ByteArray.regionMatchesAscii(offset: Int, value: String): Boolean {
            for (index in value.indices) if ((this[offset + index].toInt() and 0xFF) != value[index].code) return false
            return true
        }

        /**
         * Four big-endian bytes; values outside 0..UINT32_MAX fail require.
         */
        private fun uint32(value: Long): ByteArray {
            require(value in 0..UINT32_MAX)
            return ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value.toInt()).array()
        }

        /**
         * The low 32 bits of first, then second, both big-endian.
         */
        private fun uint32Pair(first: Long, second: Int): ByteArray =
            ByteBuffer.allocate(Long.SIZE_BYTES)
                .putInt(first.toInt())
                .putInt(second)
                .array()

        private fun uint64(value: Long): ByteArray =
            ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array()

        /**
         * RIFF fields are little-endian; masking yields 0..65535.
         */
        private fun uint16Le(bytes: ByteArray, offset: Int): Int =
            ByteBuffer.wrap(bytes, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF

        /**
         * Masking keeps sizes above 2^31 positive.
         */
        private fun uint32Le(bytes: ByteArray, offset: Int): Long =
            ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and UINT32_MAX

        /**
         * Clamps phase totals at Long.MAX_VALUE.
         */
        private fun saturatedAdd(left: Long, right: Long): Long =
            if (Long.MAX_VALUE - left < right) Long.MAX_VALUE else left + right
    }
}
