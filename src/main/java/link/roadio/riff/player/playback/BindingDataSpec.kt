/*
 * Pairs a data spec with an optional binding id and open callback.
 */
package link.roadio.riff.player.playback

import androidx.media3.datasource.DataSpec

data class BindingDataSpec(
    val dataSpec: DataSpec,
    val bindingId: Long? = null,
    val opened: () -> Unit = {}
)
