/*
 * Wraps the ExoPlayer so controller transport commands reach the service instead of the raw
 * player. Play, pause and play-when-ready go through the service's playback request, and previous
 * and next go to its dispatchers. Seeks and stop still reach the wrapped player, but service
 * bookkeeping runs around them.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

/** Exposes user-visible transport commands while arbitrary queue mutations remain Riff-owned. */
@UnstableApi
internal class TransportPlayer(
    player: ExoPlayer,
    private val service: RiffPlaybackService,
) : ForwardingPlayer(player) {
    /**
     * Hides queue editing, the timeline, single-item replacement and speed changes from
     * controllers. Next and previous are always advertised, even where the wrapped player would
     * not offer them, because the service dispatchers handle them.
     */
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
            .remove(Player.COMMAND_GET_TIMELINE)
            .remove(Player.COMMAND_SET_MEDIA_ITEM)
            .remove(Player.COMMAND_SET_SPEED_AND_PITCH)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS)
            .build()

    override fun play() {
        service.requestPlayback(true)
    }

    override fun pause() {
        service.requestPlayback(false)
    }

    /**
     * Bookkeeping runs before the wrapped player stops. The checkpoint is written only afterwards,
     * so it reflects the stopped player.
     */
    override fun stop() {
        service.rememberStop()
        service.suspendAttemptObservation()
        service.audioFocus.cancelResume()
        super.stop()
        service.persistCheckpoint(true)
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        service.requestPlayback(playWhenReady)
    }

    override fun seekTo(positionMs: Long) {
        // When paused, a stop snapshot is taken first so the seek has one to update. When playing,
        // the service's existing snapshot is read.
        val wasPlaying = service.exoPlayer.playWhenReady
        if (!wasPlaying) service.rememberStop()
        val remembered = service.stoppedPlayback
        val beforeIdentity = service.currentIdentity()
        super.seekTo(positionMs)
        // The snapshot moves only if the same item is current before and after the seek and the
        // snapshot is not at queue end. For example, a paused seek from 1000 to 30000 ms on one
        // item stores the player's reported position.
        if (
            remembered != null &&
            !remembered.atQueueEnd &&
            remembered.identity == beforeIdentity &&
            beforeIdentity == service.currentIdentity()
        ) {
            // Uses the position the player accepted, not the requested one, and turns a negative
            // reading into 0.
            val accepted = service.exoPlayer.currentPosition.coerceAtLeast(0)
            service.stoppedPlayback = remembered.copy(
                positionMs = accepted,
                atQueueEnd = service.isAtQueueEnd(accepted),
            )
        }
        service.persistCheckpoint()
    }

    /**
     * An index naming another item changes the identity, so the snapshot stays untouched.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        val wasPlaying = service.exoPlayer.playWhenReady
        if (!wasPlaying) service.rememberStop()
        val remembered = service.stoppedPlayback
        val beforeIdentity = service.currentIdentity()
        super.seekTo(mediaItemIndex, positionMs)
        if (
            remembered != null &&
            !remembered.atQueueEnd &&
            remembered.identity == beforeIdentity &&
            beforeIdentity == service.currentIdentity()
        ) {
            val accepted = service.exoPlayer.currentPosition.coerceAtLeast(0)
            service.stoppedPlayback = remembered.copy(
                positionMs = accepted,
                atQueueEnd = service.isAtQueueEnd(accepted),
            )
        }
        service.persistCheckpoint()
    }

    /**
     * Both previous variants share one dispatcher, so controllers get the same step.
     */
    override fun seekToPrevious() {
        service.dispatchPrevious()
    }

    override fun seekToPreviousMediaItem() {
        service.dispatchPrevious()
    }

    override fun seekToNext() {
        service.dispatchNext()
    }

    override fun seekToNextMediaItem() {
        service.dispatchNext()
    }
}
