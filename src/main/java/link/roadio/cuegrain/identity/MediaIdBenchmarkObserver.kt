/*
 * Sink for media identity benchmark samples, delivered one at a time through record.
 */
package link.roadio.cuegrain.identity

interface MediaIdBenchmarkObserver {
    fun record(sample: MediaIdBenchmarkSample)
}
