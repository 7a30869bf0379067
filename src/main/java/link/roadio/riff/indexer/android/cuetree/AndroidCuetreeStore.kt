/*
 * Projects a snapshot with optional analysis and falls back to a projection without it when the
 * first attempt throws. Whichever snapshot is returned is validated.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.Snapshot
import link.roadio.cuetree.validate

internal inline fun <T> projectWithOptionalAnalysis(
    analysis: T?,
    project: (T?) -> Snapshot,
    onFailure: (Exception) -> Unit = {},
): Snapshot {
    if (analysis == null) {
        return project(null).also { it.validate() }
    }
    return try {
        project(analysis).also { it.validate() }
    } catch (error: Exception) {
        onFailure(error)
        project(null).also { it.validate() }
    }
}
