/*
 * Implementations name their scheme and compute high and low components for a span of a
 * MediaInput, honouring a Cancellation, and may add a fragment-specific component.
 */
package link.roadio.cuetree

import link.roadio.cuegrain.MediaInput

interface MediaIdGenerator {
    val scheme: String
    fun high(input: MediaInput, span: Span?, cancellation: Cancellation): Long
    fun low(input: MediaInput, span: Span?, cancellation: Cancellation): Long
    /** Returns null unless an implementation supplies a fragment-specific component. */
    fun fragmentComponent(contentComponent: Long, span: Span, low: Boolean, cancellation: Cancellation): Long? = null
}
