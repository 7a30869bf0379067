package link.roadio.riff.indexer.android.level2

import link.roadio.riff.indexer.android.process.sourceFileStatus

/** Status label for a full loudness analysis of the named source. */
fun fullLoudnessAnalysisStatus(displayName: String): String =
    sourceFileStatus("Full loudness analysis", displayName)
