/*
 * Chooses the audio settings for a track: when effectiveBook is true it uses the chosen speed
 * multiplier with silence skipping on, otherwise normal speed without skipping.
 */
package link.roadio.riff.player.core.playback

data class AudiobookAudioParameters(
    val speed: Float,
    val pitch: Float = 1f,
    val skipSilence: Boolean
) {
    companion object {
        fun resolve(
            effectiveBook: Boolean,
            preference: AudiobookSpeed
        ): AudiobookAudioParameters = if (effectiveBook) {
            AudiobookAudioParameters(
                speed = preference.multiplier,
                skipSilence = true
            )
        } else {
            // Pitch stays at its default of 1f in both branches; only speed and skipSilence
            // differ.
            AudiobookAudioParameters(speed = 1f, skipSilence = false)
        }
    }
}
