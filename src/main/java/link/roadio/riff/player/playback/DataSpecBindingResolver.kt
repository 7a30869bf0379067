/*
 * Maps a data spec and a set of ids to a binding data spec through the service.
 */
package link.roadio.riff.player.playback

import androidx.media3.datasource.DataSpec

internal class DataSpecBindingResolver(private val service: RiffPlaybackService) :
    (DataSpec, Set<Long>) -> BindingDataSpec {
    override fun invoke(spec: DataSpec, ids: Set<Long>): BindingDataSpec =
        service.resolveDataSpec(spec, ids)
}
