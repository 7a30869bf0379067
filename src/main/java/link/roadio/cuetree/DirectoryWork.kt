/*
 * Groups an indexed entry's provider, handle, optional stat and name for later processing.
 */
package link.roadio.cuetree

internal data class DirectoryWork(
    val index: Int,
    val provider: SourceProvider,
    val handle: SourceHandle,
    val stat: SourceStat?,
    val name: String,
)
