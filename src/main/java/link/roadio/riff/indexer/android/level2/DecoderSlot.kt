/*
 * Plain value pairing a decoder sample kind with slot index, parallelism and reuse flag.
 */
package link.roadio.riff.indexer.android.level2

import link.roadio.riff.indexer.core.ipc.reliable.DecoderSampleKind

internal data class DecoderSlot(
  val kind: DecoderSampleKind,
  val index: Int,
  val parallelism: Int,
  val reused: Boolean,
)
