/*
 * Applies a per-stream gain, held in q8 dB steps, to 16-bit PCM and holds output back by a
 * lookahead window. A peak detector that runs on incoming frames can therefore schedule gain
 * reductions before the loud frames are emitted. Incoming frames go into a ring buffer, and the
 * detector turns peaks from 32-frame blocks into limiter events. Target gain changes become timed
 * transitions, and both are keyed by a frame index counted from the last stream reset. Each
 * emitted frame takes the lowest of the base gain and every event's ramped gain. A new stream
 * revision drains the ring with the old settings and restarts all counters, while a new target
 * revision only schedules a ramp.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round

/**
 * Applies ReplayGain to PCM16 input with a lookahead peak limiter that keeps
 * the output under a fixed ceiling.
 *
 * Gain changes and limiter reductions are ramped linearly over the lookahead
 * window so a later peak can lower the gain before it is reached.
 */
@OptIn(UnstableApi::class)
internal class ReplayGainAudioProcessor(
    private val outputMode: ReplayGainOutputMode,
    private val streamGains: ReplayGainStreamGains,
    private val transitionTimeUs: Long = DEFAULT_TRANSITION_TIME_US,
) : BaseAudioProcessor() {

    private var channelCount = 0
    /**
     * Frame count used both as the output delay and as the length of every gain ramp.
     */
    private var lookAheadFrames = 0
    /**
     * One frame larger than the lookahead, because queueInput emits the oldest frame as soon as
     * the ring holds lookAheadFrames + 1 frames.
     */
    private var ringCapacityFrames = 0
    private var ringSamples = ShortArray(0)
    /**
     * A change in revision means a new stream, so the ring is drained and counters restart. A
     * change in target revision only means the gain target moved within the same stream, so the
     * gain ramps.
     */
    private var streamRevision: Long = Long.MIN_VALUE
    private var targetRevision: Long = Long.MIN_VALUE
    /**
     * configuredGainQ8 is the latest target. baseInitialGainQ8 is the base gain before any queued
     * transition and advances as transitions are pruned.
     */
    private var configuredGainQ8 = 0
    private var baseInitialGainQ8 = 0
    private val targetTransitions = ArrayDeque<TargetTransition>()
    private val limiterEvents = ArrayDeque<LimiterEvent>()
    /**
     * Int.MIN_VALUE as the cache key forces the next emitted frame to recompute its gain after a
     * reset.
     */
    private var cachedGainQ8 = Int.MIN_VALUE
    private var cachedFloatGain: Float = 1f
    private var cachedIntegerGainQ24 = INTEGER_SCALE

    /**
     * The write position is not stored; it is derived as (ringReadFrame + ringFrameCount) %
     * ringCapacityFrames.
     */
    private var ringReadFrame = 0
    private var ringFrameCount = 0
    /**
     * Once the ring is full, inputFrameIndex runs exactly lookAheadFrames ahead of
     * outputFrameIndex.
     */
    private var inputFrameIndex = 0L
    private var outputFrameIndex = 0L

    private var detectorBlockStart = 0L
    private var detectorBlockPeak = 0
    private var detectorBlockEvent: LimiterEvent? = null
    /**
     * True when the block just left produced a limiter event, letting one event span a clipping
     * run across block boundaries.
     */
    private var previousDetectorBlockClipped = false

    init {
        require(transitionTimeUs > 0L)
        // Touches GainTables so its tables are built at construction rather than when the first
        // frame is processed.
        GainTables.preload()
    }

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(
                "ReplayGain expects PCM16 input",
                inputAudioFormat,
            )
        }
        // FLOAT output switches to 32-bit float at the same rate and channel count, and
        // outputBytesPerSample must agree with this choice.
        return when (outputMode) {
            ReplayGainOutputMode.INTEGER -> inputAudioFormat
            ReplayGainOutputMode.FLOAT -> AudioFormat(
                inputAudioFormat.sampleRate,
                inputAudioFormat.channelCount,
                C.ENCODING_PCM_FLOAT,
            )
        }
    }

    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        channelCount = inputAudioFormat.channelCount
        // Example: 44100 Hz with the default 75000 µs gives ceil(3307.5) = 3308 frames. The floor
        // of 1 keeps interpolateQ8 from dividing by zero.
        lookAheadFrames = ceil(inputAudioFormat.sampleRate.toDouble() * transitionTimeUs / MICROS_PER_SECOND)
            .toInt()
            .coerceAtLeast(1)
        ringCapacityFrames = lookAheadFrames + 1
        ringSamples = ShortArray(Math.multiplyExact(ringCapacityFrames, channelCount))
        // Reads the current stream from streamGains. resetStreamState then copies configuredGainQ8
        // into baseInitialGainQ8.
        applyActiveStream(streamGains.active())
        resetStreamState()
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        val bytesPerFrame = Math.multiplyExact(channelCount, 2)
        require(inputBuffer.remaining() % bytesPerFrame == 0) {
            "Queued an incomplete PCM16 frame"
        }
        val frameCount = inputBuffer.remaining() / bytesPerFrame
        val activeStream = streamGains.active()
        val streamChanged = activeStream.revision != streamRevision
        val targetChanged = activeStream.targetRevision != targetRevision
        // The buffer size must equal what the loop below emits. Unchanged stream, lookahead 3308,
        // 3308 frames buffered, 1024 arriving: 1024 frames out. Changed stream: the whole old ring
        // drains, plus only the new frames beyond the lookahead, so 3308 + 0 here.
        val flushCount = if (streamChanged) {
            ringFrameCount + (frameCount - lookAheadFrames).coerceAtLeast(0)
        } else {
            (ringFrameCount + frameCount - lookAheadFrames).coerceAtLeast(0)
        }
        val output = replaceOutputBuffer(
            Math.multiplyExact(Math.multiplyExact(flushCount, channelCount), outputBytesPerSample()),
        )

        if (streamChanged) {
            // Old-stream frames leave with the old gains and events, so the new stream starts with
            // an empty ring and every index at zero.
            while (ringFrameCount > 0) emitFrame(output)
            applyActiveStream(activeStream)
            resetStreamState()
        } else if (targetChanged) {
            scheduleTargetTransition(activeStream)
        }

        // The oldest frame is emitted only while the ring holds more than lookAheadFrames, so
        // output trails input by exactly that many frames.
        repeat(frameCount) {
            ingestFrame(inputBuffer)
            if (ringFrameCount > lookAheadFrames) emitFrame(output)
        }
        output.flip()
    }

    /**
     * At end of stream the lookahead is drained. An empty ring leaves the output buffer untouched.
     */
    override fun onQueueEndOfStream() {
        if (ringFrameCount == 0) return
        val output = replaceOutputBuffer(
            Math.multiplyExact(Math.multiplyExact(ringFrameCount, channelCount), outputBytesPerSample()),
        )
        while (ringFrameCount > 0) emitFrame(output)
        output.flip()
    }

    /**
     * Ring capacity stays zero until the next onFlush sizes the ring again.
     */
    override fun onReset() {
        lookAheadFrames = 0
        channelCount = 0
        ringCapacityFrames = 0
        ringSamples = ShortArray(0)
        streamRevision = Long.MIN_VALUE
        targetRevision = Long.MIN_VALUE
        configuredGainQ8 = 0
        baseInitialGainQ8 = 0
        resetStreamState()
    }

    private fun outputBytesPerSample(): Int = when (outputMode) {
        ReplayGainOutputMode.INTEGER -> 2
        ReplayGainOutputMode.FLOAT -> 4
    }

    /**
     * Base and configured gain both take the stream's gain, so a new stream starts at its own
     * level with no ramp.
     */
    private fun applyActiveStream(activeStream: ReplayGainActiveStream) {
        streamRevision = activeStream.revision
        targetRevision = activeStream.targetRevision
        configuredGainQ8 = activeStream.gainQ8
        baseInitialGainQ8 = activeStream.gainQ8
    }

    /**
     * The ramp starts at the next input frame, from the base gain that frame already had (possibly
     * mid-ramp), and reaches the new gain lookAheadFrames later. The detector evaluates base gain
     * at input indices, so its limits use the new base before those frames are emitted.
     */
    private fun scheduleTargetTransition(activeStream: ReplayGainActiveStream) {
        val startFrame = inputFrameIndex
        val fromGainQ8 = baseGainQ8(startFrame)
        targetRevision = activeStream.targetRevision
        configuredGainQ8 = activeStream.gainQ8
        targetTransitions.addLast(
            TargetTransition(
                startFrame = startFrame,
                endFrame = startFrame + lookAheadFrames,
                fromGainQ8 = fromGainQ8,
                toGainQ8 = activeStream.gainQ8,
            ),
        )
    }

    private fun resetStreamState() {
        ringReadFrame = 0
        ringFrameCount = 0
        inputFrameIndex = 0L
        outputFrameIndex = 0L
        detectorBlockStart = 0L
        detectorBlockPeak = 0
        detectorBlockEvent = null
        previousDetectorBlockClipped = false
        targetTransitions.clear()
        // Any unfinished ramp is replaced by its target, because the queued transitions are
        // cleared above.
        baseInitialGainQ8 = configuredGainQ8
        limiterEvents.clear()
        cachedGainQ8 = Int.MIN_VALUE
    }

    private fun ingestFrame(input: ByteBuffer) {
        val writeFrame = (ringReadFrame + ringFrameCount) % ringCapacityFrames
        val ringOffset = writeFrame * channelCount
        var framePeak = 0
        // Reads channelCount shorts in the buffer's byte order. The frame peak is the largest
        // magnitude, ranging 0 to 32768, which matches the last index of the safe-gain table.
        repeat(channelCount) { channel ->
            val sample = input.short
            ringSamples[ringOffset + channel] = sample
            framePeak = maxOf(
                framePeak,
                if (sample.toInt() == Short.MIN_VALUE.toInt()) 32768 else abs(sample.toInt()),
            )
        }
        updateDetector(inputFrameIndex, framePeak)
        inputFrameIndex++
        ringFrameCount++
    }

    private fun updateDetector(frameIndex: Long, framePeak: Int) {
        // Example: frame 70 falls in the block starting at 64.
        val blockStart = frameIndex - frameIndex % DETECTOR_BLOCK_FRAMES
        // On entering a new block, remember whether the block just left produced an event, then
        // restart the peak.
        if (blockStart != detectorBlockStart) {
            previousDetectorBlockClipped = detectorBlockEvent != null
            detectorBlockStart = blockStart
            detectorBlockPeak = 0
            detectorBlockEvent = null
        }
        // The block peak is a running maximum, so within one block the required gain only falls
        // while the base is unchanged.
        detectorBlockPeak = maxOf(detectorBlockPeak, framePeak)

        val base = baseGainQ8(frameIndex)
        // The required gain is the lower of the base and the highest gain that keeps the block
        // peak under the ceiling.
        val requiredGain = minOf(base, GainTables.safeGainQ8(detectorBlockPeak))
        val event = detectorBlockEvent
        if (requiredGain < base) {
            // Extend the previous event when the preceding block clipped right up to this one.
            val activeEvent = event ?: limiterEvents.lastOrNull()
                ?.takeIf { previousDetectorBlockClipped && it.endFrame == blockStart - 1 }
                ?: LimiterEvent(blockStart, frameIndex, requiredGain).also { limiterEvents.addLast(it) }
            // An event's end only advances and its gain only decreases, so one event holds the
            // deepest reduction seen across its span.
            activeEvent.endFrame = frameIndex
            activeEvent.requiredGainQ8 = minOf(activeEvent.requiredGainQ8, requiredGain)
            detectorBlockEvent = activeEvent
        } else {
            // Once this block has started an event, the event keeps covering later frames of the
            // block even when they need no reduction.
            event?.endFrame = frameIndex
        }
    }

    private fun emitFrame(output: ByteBuffer) {
        val frameIndex = outputFrameIndex
        pruneTargetTransitions(frameIndex)
        // An event is dropped only after output passes its end plus a full release ramp, since
        // envelopeGainQ8 still ramps back for lookAheadFrames frames after endFrame.
        while (limiterEvents.isNotEmpty() && limiterEvents.first().endFrame + lookAheadFrames < frameIndex) {
            limiterEvents.removeFirst()
        }
        // The float and integer gains are recomputed only when the q8 value changes.
        updateCachedGain(envelopeGainQ8(frameIndex))
        val inputOffset = ringReadFrame * channelCount
        when (outputMode) {
            ReplayGainOutputMode.INTEGER -> repeat(channelCount) { channel ->
                val gained = ringSamples[inputOffset + channel] * cachedIntegerGainQ24
                val rounded = if (gained >= 0) {
                    (gained + INTEGER_HALF) / INTEGER_SCALE
                } else {
                    (gained - INTEGER_HALF) / INTEGER_SCALE
                }
                output.putShort(rounded.coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toInt().toShort())
            }
            ReplayGainOutputMode.FLOAT -> repeat(channelCount) { channel ->
                val sample = ringSamples[inputOffset + channel] / 32768f
                output.putFloat((sample * cachedFloatGain).coerceIn(-1f, 1f))
            }
        }
        ringReadFrame = (ringReadFrame + 1) % ringCapacityFrames
        ringFrameCount--
        outputFrameIndex++
    }

    /**
     * For each event the gain ramps linearly from base down to the required gain, reaching it
     * exactly at startFrame. It holds through endFrame, then ramps back to base over the next
     * lookAheadFrames frames. Example: lookahead 4, base 0, required -400, two frames before start
     * gives interpolateQ8(0, -400, 2) = -200. Taking the minimum means overlapping events never
     * raise the gain.
     */
    private fun envelopeGainQ8(frameIndex: Long): Int {
        val base = baseGainQ8(frameIndex)
        var target = base
        for (event in limiterEvents) {
            val eventTarget = when {
                frameIndex < event.startFrame -> {
                    val distance = event.startFrame - frameIndex
                    if (distance > lookAheadFrames) {
                        base
                    } else {
                        interpolateQ8(base, event.requiredGainQ8, lookAheadFrames - distance)
                    }
                }
                frameIndex <= event.endFrame -> event.requiredGainQ8
                else -> {
                    val elapsed = frameIndex - event.endFrame
                    if (elapsed > lookAheadFrames) {
                        base
                    } else {
                        interpolateQ8(event.requiredGainQ8, base, elapsed)
                    }
                }
            }
            target = minOf(target, eventTarget)
        }
        return target
    }

    /**
     * Transitions are appended with nondecreasing start frames, so the last one already started
     * supersedes all earlier ones. Past its end, it yields its target gain.
     */
    private fun baseGainQ8(frameIndex: Long): Int {
        var activeTransition: TargetTransition? = null
        for (transition in targetTransitions) {
            if (transition.startFrame <= frameIndex) activeTransition = transition
        }
        if (activeTransition == null) return baseInitialGainQ8
        if (frameIndex >= activeTransition.endFrame) return activeTransition.toGainQ8
        return interpolateQ8(
            activeTransition.fromGainQ8,
            activeTransition.toGainQ8,
            frameIndex - activeTransition.startFrame,
        )
    }

    /**
     * Drops transitions that a started successor supersedes, or that ended before frameIndex.
     * Their final gain folds into baseInitialGainQ8, so baseGainQ8 returns the same values.
     * Pruning follows the output index, which lags input, so transitions the detector still needs
     * remain.
     */
    private fun pruneTargetTransitions(frameIndex: Long) {
        while (targetTransitions.size > 1 && targetTransitions.elementAt(1).startFrame <= frameIndex) {
            baseInitialGainQ8 = targetTransitions.removeFirst().toGainQ8
        }
        targetTransitions.firstOrNull()?.let { transition ->
            if (transition.endFrame < frameIndex) {
                baseInitialGainQ8 = targetTransitions.removeFirst().toGainQ8
            }
        }
    }

    /**
     * Returns from + (to - from) * elapsed / lookAheadFrames, rounded half away from zero.
     * Example: lookahead 4, from 0 to 10, elapsed 1 gives (10 + 2) / 4 = 3.
     */
    private fun interpolateQ8(from: Int, to: Int, elapsedFrames: Long): Int {
        val delta = (to.toLong() - from) * elapsedFrames
        val rounded = if (delta >= 0) {
            (delta + lookAheadFrames / 2L) / lookAheadFrames
        } else {
            (delta - lookAheadFrames / 2L) / lookAheadFrames
        }
        return Math.addExact(from, rounded.toInt())
    }

    private fun updateCachedGain(gainQ8: Int) {
        if (gainQ8 == cachedGainQ8) return
        cachedGainQ8 = gainQ8
        cachedFloatGain = GainTables.factor(gainQ8)
        // Example: a factor of 0.5 gives 8388608 in Q24. The upper clamp keeps a short sample
        // times the gain inside Long range.
        cachedIntegerGainQ24 = (cachedFloatGain * INTEGER_SCALE.toDouble())
            .roundToLongSafe()
            .coerceIn(0L, MAX_INTEGER_GAIN_Q24)
    }

    /**
     * Mutable so the detector can extend an event in place while it is queued. Frames from
     * startFrame, which is a block start, through endFrame inclusive are held at requiredGainQ8.
     */
    private data class LimiterEvent(
        var startFrame: Long,
        var endFrame: Long,
        var requiredGainQ8: Int,
    )

    /**
     * A linear ramp from startFrame, reaching toGainQ8 at endFrame, which is always
     * lookAheadFrames later.
     */
    private data class TargetTransition(
        val startFrame: Long,
        val endFrame: Long,
        val fromGainQ8: Int,
        val toGainQ8: Int,
    )

    /** Precomputed linear factors per q8 dB step and the highest safe gain per peak. */
    private object GainTables {
        private val factors: FloatArray
        private val safeGainByPeak: IntArray

        init {
            factors = FloatArray((-MIN_GAIN_Q8) + MAX_GAIN_Q8 + 1)
            // factors[i] is 10^((i + MIN_GAIN_Q8) / 5120). Each entry comes from multiplying the
            // previous one by one step ratio instead of calling pow per entry.
            var factor = 10.0.pow(MIN_GAIN_Q8 / Q8_SCALE / 20.0)
            val multiplier = 10.0.pow(1.0 / DB_FACTOR_DENOMINATOR)
            for (index in factors.indices) {
                factors[index] = factor.toFloat()
                factor *= multiplier
            }
            safeGainByPeak = IntArray(32769)
            for (peak in safeGainByPeak.indices) {
                // A silent block imposes no limit.
                safeGainByPeak[peak] = if (peak == 0) {
                    MAX_GAIN_Q8
                } else {
                    // Example: peak 16384 gives (6.0206 - 0.1) × 256 = 1515.67, floored to 1515.
                    // Full scale 32768 gives floor(-25.6) = -26. Flooring keeps the gain at or
                    // below the limit.
                    floor((20.0 * log10(32768.0 / peak) + CEILING_DB) * Q8_SCALE).toInt()
                }
            }
        }

        fun preload() {
            // These checks exist only to force the object's initialisation.
            check(factors.isNotEmpty())
            check(safeGainByPeak.isNotEmpty())
        }

        /**
         * Gains outside the table are clamped to its ends.
         */
        fun factor(gainQ8: Int): Float = factors[gainQ8.coerceIn(MIN_GAIN_Q8, MAX_GAIN_Q8) - MIN_GAIN_Q8]

        fun safeGainQ8(peak: Int): Int = safeGainByPeak[peak.coerceIn(0, safeGainByPeak.lastIndex)]
    }

    private companion object {
        const val DEFAULT_TRANSITION_TIME_US = 75_000L
        /** Output peak ceiling in dB. */
        const val CEILING_DB = -0.1
        const val MAX_GAIN_Q8 = 37_375
        const val MIN_GAIN_Q8 = -34_816
        const val Q8_SCALE = 256.0
        /** Q8 steps per factor-of-ten change in amplitude (20 dB * 256). */
        const val DB_FACTOR_DENOMINATOR = 5_120.0
        const val MICROS_PER_SECOND = 1_000_000.0
        /**
         * Unity gain in Q24 fixed point.
         */
        const val INTEGER_SCALE = 1L shl 24
        const val INTEGER_HALF = INTEGER_SCALE / 2L
        /**
         * 2^39. Times the largest input magnitude 32768, the product is at most 2^54, which fits
         * in a Long.
         */
        const val MAX_INTEGER_GAIN_Q24 = INTEGER_SCALE * 32_768L
        /** Frames per peak-detector block. */
        const val DETECTOR_BLOCK_FRAMES = 32L

        /** Rounds to the nearest long, mapping NaN and non-positive values to 0 and saturating at the top. */
        fun Double.roundToLongSafe(): Long = when {
            isNaN() || this <= 0.0 -> 0L
            this >= Long.MAX_VALUE.toDouble() -> Long.MAX_VALUE
            else -> round(this).toLong()
        }
    }
}
