/*
 * Result of one decode: float PCM, its duration and decode time, plus optional loudness, usability
 * flag, buffer profile and timing.
 */
package link.roadio.riff.indexer.android.level2

import link.roadio.riff.indexer.core.ipc.reliable.DecoderMeasurement

internal data class DecodedLevel2Audio(
  val pcm: FloatArray,
  val durationUs: Long,
  val decodeMillis: Long,
  val integratedLufs: Double? = null,
  val aiUsable: Boolean = true,
  val pcmProfile: PcmBufferProfile = PcmBufferProfile(),
  val timing: DecoderMeasurement? = null,
)
