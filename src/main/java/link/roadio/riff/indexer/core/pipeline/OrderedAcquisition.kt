/*
 * Adapts the ordered pipeline to this indexer's CancellationSignal. The outer signal drives the
 * pipeline's stop check, and each prepare call receives a signal backed by the pipeline's own
 * per-call cancellation check.
 */
package link.roadio.riff.indexer.core.pipeline

import java.util.concurrent.CancellationException

import link.roadio.cuetree.processOrderedPipeline
import link.roadio.riff.indexer.core.CancellationSignal

/**
 * Runs [prepare] through Cuetree's ordered pipeline, handing each call a
 * signal that reflects the pipeline's cancellation state.
 */
fun <Input, Prepared> processBoundedPipeline(
    workset: List<Input>,
    maxInFlight: Int,
    cancellation: CancellationSignal,
    producerThreadName: String,
    prepare: (Input, CancellationSignal) -> Prepared,
    consume: (Prepared) -> Unit,
) = processOrderedPipeline(
    workset = workset,
    maxInFlight = maxInFlight,
    cancelled = { cancellation.cancelled },
    producerThreadName = producerThreadName,
    prepare = { input, isCancelled ->
        prepare(input, object : CancellationSignal {
            override val cancelled: Boolean get() = isCancelled()
            // ensureAvailable turns a stop into a CancellationException that names the producer
            // thread, so prepare can abort in the middle of its work.
            override fun ensureAvailable() { if (cancelled) throw CancellationException("$producerThreadName stopped") }
        })
    },
    consume = consume,
)
