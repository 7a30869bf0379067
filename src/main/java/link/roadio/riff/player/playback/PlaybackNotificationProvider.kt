/*
 * Wraps another Media3 notification provider and writes the current album title into each
 * notification's sub text. This happens both on the first build and on every later rebuild that
 * the delegate reports through its callback. Channel info and custom commands go straight to the
 * delegate.
 */
package link.roadio.riff.player.playback

import android.app.Notification
import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList

class PlaybackNotificationProvider(
    private val delegate: MediaNotification.Provider,
) : MediaNotification.Provider {
    override fun createNotification(
        mediaSession: MediaSession,
        mediaButtonPreferences: ImmutableList<CommandButton>,
        actionFactory: MediaNotification.ActionFactory,
        onNotificationChangedCallback: MediaNotification.Provider.Callback,
    ): MediaNotification {
        // A blank or missing album title becomes null, so the sub text is removed instead of being
        // shown empty.
        val album = mediaSession.player.mediaMetadata.albumTitle?.takeIf { it.isNotBlank() }
        // The lambda captures the album read above, so later updates from the delegate reuse that
        // title and do not read it again.
        val notification = delegate.createNotification(
            mediaSession,
            mediaButtonPreferences,
            actionFactory,
        ) { updated ->
            onNotificationChangedCallback.onNotificationChanged(updated.withSubText(album))
        }
        return notification.withSubText(album)
    }

    override fun getNotificationChannelInfo():
        MediaNotification.Provider.NotificationChannelInfo = delegate.notificationChannelInfo

    override fun handleCustomCommand(
        session: MediaSession,
        action: String,
        extras: Bundle,
    ): Boolean = delegate.handleCustomCommand(session, action, extras)

    /**
     * Changes the wrapped notification's extras in place and returns the same object.
     */
    private fun MediaNotification.withSubText(album: CharSequence?): MediaNotification {
        if (album == null) notification.extras.remove(Notification.EXTRA_SUB_TEXT)
        else notification.extras.putCharSequence(Notification.EXTRA_SUB_TEXT, album)
        return this
    }
}
