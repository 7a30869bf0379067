/*
 * Holds one list with its applied steps and optional draft steps; with a null draft, a snapshot
 * uses the applied steps.
 */
package link.roadio.riff.ui

/** Search query over one source list; [sameAs] compares the source by identity. */
class AzSearchQuery(
    val source: List<BrowserItem>,
    val applied: List<AzGroup>,
    val draft: List<AzGroup>?,
) {
    infix fun sameAs(other: AzSearchQuery): Boolean =
        source === other.source && applied == other.applied && draft == other.draft
}
