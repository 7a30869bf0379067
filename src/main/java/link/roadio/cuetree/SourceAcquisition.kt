/*
 * Bundles a provider, its handle, stamp, parent media id, name and hint.
 */
package link.roadio.cuetree

data class SourceAcquisition(
    val provider: SourceProvider,
    val handle: SourceHandle,
    val stamp: Stamp,
    val parentId: MediaId,
    val name: String,
    val hint: String,
)
