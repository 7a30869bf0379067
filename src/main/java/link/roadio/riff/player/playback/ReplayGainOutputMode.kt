/*
 * Selects integer or float processing for the replay-gain processor.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.util.UnstableApi

@UnstableApi
enum class ReplayGainOutputMode {
  INTEGER,
  FLOAT,
}
