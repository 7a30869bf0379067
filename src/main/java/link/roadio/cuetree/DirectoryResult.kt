/*
 * Carries one directory's stat and its sorted, checked children from a worker back to the
 * discovery loop.
 */
package link.roadio.cuetree

internal data class DirectoryResult(
    val stat: SourceStat,
    val children: List<Child>,
)
