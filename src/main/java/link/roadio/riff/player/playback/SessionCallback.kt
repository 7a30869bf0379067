/*
 * Rejects every controller attempt to add or replace media items, so the queue changes only
 * through the player's own code. On connection, controllers receive the default player commands
 * minus queue editing, the timeline, single-item replacement and speed changes. These are the same
 * four commands the transport wrapper hides.
 */
package link.roadio.riff.player.playback

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

@OptIn(UnstableApi::class)
internal class SessionCallback : MediaSession.Callback {
    /**
     * Fails at once with an unsupported-operation future, so the session never adds the items.
     */
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
    ): ListenableFuture<MutableList<MediaItem>> =
        Futures.immediateFailedFuture(UnsupportedOperationException("Riff owns durable queue mutations"))

    /**
     * The same immediate failure applies to full replacement, whatever the start index or
     * position.
     */
    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
        Futures.immediateFailedFuture(UnsupportedOperationException("Riff owns durable queue mutations"))

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): MediaSession.ConnectionResult {
        // The command set starts from the defaults, so every other standard command stays
        // available.
        val commands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
            .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
            .remove(Player.COMMAND_GET_TIMELINE)
            .remove(Player.COMMAND_SET_MEDIA_ITEM)
            .remove(Player.COMMAND_SET_SPEED_AND_PITCH)
            .build()
        // Only player commands are set; session commands keep the builder's defaults.
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailablePlayerCommands(commands)
            .build()
    }
}
