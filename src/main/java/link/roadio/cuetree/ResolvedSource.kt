/*
 * Pairs a provider with its handle and optional span; open delegates to it.
 */
package link.roadio.cuetree

data class ResolvedSource(
    val provider: SourceProvider,
    val handle: SourceHandle,
    val span: Span?,
) {
    fun open(): OpenMedia = provider.open(handle)
}
