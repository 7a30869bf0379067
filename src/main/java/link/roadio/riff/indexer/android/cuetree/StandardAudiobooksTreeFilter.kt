/*
 * Exposes isStandardAudiobooksTree as a (String) -> Boolean predicate that tests a path string.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.riff.indexer.android.level0.isStandardAudiobooksTree

internal object StandardAudiobooksTreeFilter : (String) -> Boolean {
    override fun invoke(path: String): Boolean = isStandardAudiobooksTree(path)
}
