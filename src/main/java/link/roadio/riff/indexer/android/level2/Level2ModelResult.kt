/*
 * Pairs an augmentation record with its postprocessing time in milliseconds.
 */
package link.roadio.riff.indexer.android.level2

import link.roadio.riff.indexer.level2.AugmentationRecord

data class Level2ModelResult(
    val record: AugmentationRecord,
    val postprocessMillis: Long,
)
