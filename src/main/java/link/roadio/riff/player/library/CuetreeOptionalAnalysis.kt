/*
 * Passes a read analysis snapshot through validate() when one is present; rebuild masks accept
 * only modes 1 to 3.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot

fun readOptionalCuetreeAnalysis(read: () -> AnalysisSnapshot?): AnalysisSnapshot? =
    read()?.validate()

fun isCuetreeRebuildMask(mode: Int): Boolean =
    mode in 1 until 4
