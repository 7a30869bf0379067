/*
 * Decodes one slot's access units to PCM through a callback-driven MediaCodec session, and returns
 * timing and queue statistics with the final PCM format. Each pass of the loop queues into any
 * held input slot, waits for one codec event, then handles it: format events switch the active PCM
 * layout, buffer events count PCM bytes and release the buffer, and input events hand over the
 * next slot to fill. The local output function keeps a running duration total across layout
 * changes. The loop ends on end of stream or, for priming slots, on the first PCM bytes.
 */
package link.roadio.riff.indexer.android.level2

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.ipc.reliable.DecoderPlan
import link.roadio.riff.indexer.core.ipc.reliable.DecoderSample
import link.roadio.riff.indexer.core.ipc.reliable.DecoderSampleKind

/**
 * Encoding defaults to 16-bit PCM when the format omits it. Sample rate and channel count are read
 * without defaults.
 */
internal fun MediaFormat.decodedPcmFormat():DecoderPcmFormat=DecoderPcmFormat(
    sampleRate=getInteger(MediaFormat.KEY_SAMPLE_RATE),
    channelCount=getInteger(MediaFormat.KEY_CHANNEL_COUNT),
    encoding=getInteger(MediaFormat.KEY_PCM_ENCODING,AudioFormat.ENCODING_PCM_16BIT),
)

internal fun decodeReadyPcm(
    session:CodecCallbackSession,
    source:CodecAccessUnitReader,
    plan:DecoderPlan,
    slot:DecoderSlot,
    cancellation:CancellationSignal?,
    onFormat:(MediaFormat)->Unit={},
    onPcm:(ByteBuffer,List<MediaCodec.BufferInfo>)->Unit={_,_->},
):PcmDecodeResult {
    // The reader is bounded by the plan's access unit and encoded byte limits.
    val reader=ReadyCodecInput(source,plan.maxAccessUnits,plan.maxEncodedBytes)
    val clock=DecoderCallClock()
    var inputIndex:Int? = null
    var activePcmFormat:MediaFormat? = null
    var activeRanges=0L
    var activeBytes=0L
    var bytesPerSecond=0L
    var pcmBytes=0L
    var finished=false
    var inputStallNanos=0L
    var queuedInputs=0L
    var queueCount=0L
    var queueMax=0
    var progressBlocked=false

    // The reader is prepared once before the first input slot arrives.
    reader.prepare(cancellation)
    // Closes the running range for the previous PCM layout before switching to a new one.
    fun output(format:MediaFormat) {
        val pcm=format.decodedPcmFormat()
        session.lastOutputFormat=format
        // Only the decoded layout is compared, so a new MediaFormat with the same rate, channels
        // and encoding keeps the current range running. lastOutputFormat is still updated.
        if(activePcmFormat?.decodedPcmFormat()==pcm)return
        // Converts bytes to a duration at the old rate: 88200 bytes at 176400 bytes per second
        // adds 500000.
        if(activeBytes!=0L)activeRanges+=activeBytes*1_000_000L/bytesPerSecond
        activeBytes=0
        bytesPerSecond=pcm.sampleRate.toLong()*pcm.channelCount*decoderPcmBytesPerSample(pcm.encoding)
        activePcmFormat=format
        onFormat(format)
    }
    while(!finished) {
        cancellation?.ensureAvailable()
        if(Thread.currentThread().isInterrupted)throw CancellationException("Decoder worker interrupted")
        // Refills the reader before each queue attempt while an input slot is held.
        if(inputIndex!=null)reader.prepare(cancellation)
        val elapsedBefore=clock.elapsed
        val callStart=clock.now()
        // started is set only on the first pass.
        if(clock.started<0)clock.started=callStart
        // -1 marks a pass with no held slot, so the queue statistics below ignore it.
        val queuedResult=inputIndex?.let{ index->
            session.queue(index,reader,plan)
        }?:-1
        // Returns null after 100 ms with no event.
        val event=session.events.poll(100,TimeUnit.MILLISECONDS)
        // A buffer is fetched only if some info has a nonzero size. Empty end-of-stream buffers
        // are still released below.
        val outputBuffer=(event as?CodecEvent.Buffer)?.takeIf{ it.infos.any { info->info.size>0 } }?.let{
            requireNotNull(session.codec.getOutputBuffer(it.index))
        }
        clock.finished=clock.now()
        // elapsed adds up only the time spent queuing and polling.
        clock.elapsed+=clock.finished-callStart
        if(queuedResult>=0) {
            // A result of 0 means nothing could be queued. The next input slot is then dropped.
            progressBlocked=queuedResult==0
            if(!progressBlocked) {
                queuedInputs+=queuedResult
                queueCount++
                queueMax=maxOf(queueMax,queuedResult)
            }
        }

        val nextIndex=when(event) {
            is CodecEvent.Format -> {
                output(event.format)
                null
            }
            is CodecEvent.Error -> throw event.error
            is CodecEvent.Buffer -> try {
                outputBuffer?.let{ buffer->
                    if(activePcmFormat==null) {
                        // Covers a buffer that arrives before any format event has set the layout.
                        val initialFormat=session.lastOutputFormat?:session.codec.outputFormat
                        output(initialFormat)
                    }
                    pcmBytes+=event.infos.sumOf{ it.size.toLong() }
                    activeBytes+=event.infos.sumOf{ it.size.toLong() }
                    onPcm(buffer,event.infos)
                }
                // A priming slot stops at its first PCM bytes and does not wait for end of stream.
                finished=if(slot.kind==DecoderSampleKind.PRIMING&&pcmBytes>0)true
                    else event.infos.any{ (it.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0 }
                null
            } finally {
                // Runs even when onPcm throws, so the codec gets its buffer back.
                session.codec.releaseOutputBuffer(event.index,false)
            }
            // A blocked queue keeps the input slot unused until the reader can make progress again.
            is CodecEvent.Input -> if(!progressBlocked) event.index else null
            null -> null
        }
        // The stall time grows only on poll timeouts while no slot is held. Any event or held slot
        // resets it. About 300 empty 100 ms polls reach the limit.
        if(inputIndex==null&&event==null) inputStallNanos+=clock.elapsed-elapsedBefore else inputStallNanos=0
        // Gives up after 30 seconds without input slots or decoder events.
        if(inputStallNanos>=30_000_000_000L) {
            throw IOException("Decoder stopped producing buffers")
        }
        // Each input index is offered to session.queue on the next pass only.
        inputIndex=nextIndex
    }
    // Fails when no PCM arrived or no format set a nonzero byte rate.
    require(pcmBytes>0&&bytesPerSecond>0) { "Decoder produced no PCM" }
    // Adds the range still open at the end to the closed ranges.
    val outputRange=activeRanges+activeBytes*1_000_000L/bytesPerSecond
    return PcmDecodeResult(
        sample=DecoderSample(
            kind=slot.kind,
            slot=slot.index,
            parallelism=slot.parallelism,
            requestedUnits=plan.maxAccessUnits,
            startedNanos=clock.started,
            finishedNanos=clock.finished,
            codecNanos=clock.elapsed,
            pcmDurationUs=outputRange,
            submittedUnits=queuedInputs,
            batches=queueCount,
            largestBatch=queueMax,
            reused=slot.reused,
        ),
        format=requireNotNull(activePcmFormat),
        bytes=pcmBytes,
    )
}
