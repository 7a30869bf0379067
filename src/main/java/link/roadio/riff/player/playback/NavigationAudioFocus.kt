/*
 * Routes play requests for a Media3 player through Android audio focus and reacts to focus changes
 * by ducking, pausing or stopping. Callers use setPlayWhenReady, and playWhenReady changes made
 * elsewhere are routed back through it by the listener, while the change guard keeps the class's
 * own player writes from re-entering. A transient loss remembers the current media id, and
 * regained focus resumes only if that item is still current. Spoken content pauses instead of
 * ducking and rewinds two seconds on resume. close detaches the listener and releases focus.
 */
package link.roadio.riff.player.playback

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

internal class NavigationAudioFocus(
    context: Context,
    private val player: Player,
    private val handler: Handler,
    private val isBook: () -> Boolean,
) : Player.Listener, AutoCloseable {
    private val manager = checkNotNull(context.getSystemService(AudioManager::class.java))
    private var request: AudioFocusRequest? = null
    /**
     * Media id current at a transient loss; non-null means a resume is pending, and a transition
     * to any other item cancels it.
     */
    private var interruptedItem: String? = null
    private var rewindOnResume = false
    /**
     * Volume before ducking; non-null means the player is ducked now.
     */
    private var unduckedVolume: Float? = null
    /**
     * True while this class writes to the player, so its own playWhenReady change is not handled
     * again as an outside request.
     */
    private var changing = false
    /**
     * Whether playback is wanted; focus loss, cancelResume or a denied request set it false, and
     * regained focus then does not resume.
     */
    var playRequested = player.playWhenReady
        private set
    private val focusListener = AudioManager.OnAudioFocusChangeListener(::onFocusChange)

    init {
        player.addListener(this)
    }

    fun setPlayWhenReady(requested: Boolean) {
        if (requested) {
            // If focus is denied this becomes false, and the player is then told not to play.
            playRequested = acquireFocus()
            interruptedItem = null
            rewindOnResume = false
            restoreVolume()
        } else {
            cancelResume()
        }
        change { player.playWhenReady = playRequested }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!changing) setPlayWhenReady(playWhenReady)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        if (interruptedItem != null && interruptedItem != mediaItem?.mediaId) {
            playRequested = false
            abandon()
        }
        refreshContentType()
    }

    fun refreshContentType() {
        // Content that became a book while ducked switches from ducking to pausing.
        if (unduckedVolume != null && isBook()) pauseForFocus()
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(if (isBook()) C.AUDIO_CONTENT_TYPE_SPEECH else C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            false,
        )
    }

    fun cancelResume() {
        playRequested = false
        abandon()
    }

    private fun acquireFocus(): Boolean {
        val created = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(
                        if (isBook()) android.media.AudioAttributes.CONTENT_TYPE_SPEECH
                        else android.media.AudioAttributes.CONTENT_TYPE_MUSIC,
                    )
                    .build(),
            )
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(focusListener, handler)
            .build()
        request = created
        // Each call builds a new request and replaces the stored one; only the latest is
        // abandoned.
        return manager.requestAudioFocus(created) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun onFocusChange(focus: Int) {
        // Callbacks after abandon are ignored, because abandon clears request.
        if (request == null) return
        when (focus) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (playRequested && player.playWhenReady && !isBook()) {
                    // The first duck saves the volume and later ducks reuse it, so 1.0 becomes 0.2
                    // and stays 0.2 instead of dropping to 0.04.
                    player.volume = (unduckedVolume ?: player.volume.also { unduckedVolume = it }) * 0.2f
                } else pauseForFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pauseForFocus()
            AudioManager.AUDIOFOCUS_LOSS -> {
                playRequested = false
                abandon()
                change { player.pause() }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                restoreVolume()
                val resume = playRequested && interruptedItem != null &&
                    interruptedItem == player.currentMediaItem?.mediaId
                val rewind = rewindOnResume
                interruptedItem = null
                rewindOnResume = false
                if (resume) change {
                    // Rewinds 2,000 ms, clamped at zero: position 1,500 seeks to 0.
                    if (rewind) player.seekTo((player.currentPosition - 2_000L).coerceAtLeast(0))
                    player.play()
                }
            }
        }
    }

    private fun pauseForFocus() {
        // Only the first interruption records the item, so a second loss cannot overwrite it.
        if (!playRequested || interruptedItem != null) return
        interruptedItem = player.currentMediaItem?.mediaId
        rewindOnResume = isBook() && player.playWhenReady
        change { player.pause() }
    }

    private fun restoreVolume() {
        unduckedVolume?.let(player::setVolume)
        unduckedVolume = null
    }

    private fun abandon() {
        interruptedItem = null
        rewindOnResume = false
        restoreVolume()
        val current = request
        // request is cleared before the manager call, so any later focus callback is ignored.
        request = null
        current?.also(manager::abandonAudioFocusRequest)
    }

    private inline fun change(action: () -> Unit) {
        changing = true
        try {
            action()
        } finally {
            changing = false
        }
    }

    override fun close() {
        player.removeListener(this)
        abandon()
    }
}
