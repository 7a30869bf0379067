/*
 * A started MediaCodec decoder in asynchronous mode. Its callbacks run on the session's own
 * handler thread and only append CodecEvents to a queue, which the decoding thread polls, so that
 * thread may block while the codec keeps calling back. Output infos are copied, because the codec
 * may reuse them.
 */
package link.roadio.riff.indexer.android.level2

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import java.io.Closeable
import java.util.ArrayDeque
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import link.roadio.riff.indexer.core.ipc.reliable.DecoderPlan

internal class CodecCallbackSession(codecName: String, format: MediaFormat) : Closeable {
    val events: BlockingQueue<CodecEvent> = LinkedBlockingQueue()
    /** The last output format seen by the reader of [events]. */
    @Volatile var lastOutputFormat: MediaFormat? = null
    private val packing = legacyPacketPacking(format)
    private val thread = HandlerThread("RiffCodecCallbacks").apply { start() }
    private val handler = Handler(thread.looper)
    val codec: MediaCodec

    init {
        codec = try {
            MediaCodec.createByCodecName(codecName)
        } catch (failure: Throwable) {
            thread.quitSafely()
            throw failure
        }
        try {
            codec.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    events.add(CodecEvent.Input(index))
                }

                override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    events.add(CodecEvent.Buffer(index, listOf(info.copy())))
                }

                override fun onOutputBuffersAvailable(
                    codec: MediaCodec,
                    index: Int,
                    infos: ArrayDeque<MediaCodec.BufferInfo>,
                ) {
                    events.add(CodecEvent.Buffer(index, infos.map { it.copy() }))
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    events.add(CodecEvent.Format(format))
                }

                override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                    events.add(CodecEvent.Error(error))
                }
            }, handler)
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (failure: Throwable) {
            close()
            throw failure
        }
    }

    /**
     * Fills the input buffer [index] with the next units of [reader], packed for the plan's input
     * API, and returns how many were queued. At the end of the reader it queues end of stream and
     * returns 0.
     */
    fun queue(index: Int, reader: CodecAccessUnitReader, plan: DecoderPlan): Int {
        val input = requireNotNull(codec.getInputBuffer(index)) { "Codec input buffer unavailable" }
        if (reader.peek() == null) {
            codec.queueInputBuffer(index, 0, 0, reader.endPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return 0
        }
        val assembler = CodecInputAssembler(reader, plan.batchApi, packing, plan.maxAccessUnits, input.remaining())
        queueCodecInput(codec, index, input, assembler, plan.batchApi)
        return assembler.count
    }

    /** Drops all queued work and pending events and starts the codec again for new input. */
    fun flush() {
        codec.flush()
        // Callbacks posted before the flush name buffers the codec took back: let them reach the
        // queue, then clear it.
        CountDownLatch(1).also { passed -> handler.post { passed.countDown() } }.await()
        events.clear()
        codec.start()
    }

    override fun close() {
        try {
            codec.release()
        } finally {
            thread.quitSafely()
        }
    }
}
