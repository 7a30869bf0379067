/*
 * Lists the allowed audiobook speeds in tenths, from 0.7x to 1.5x, and derives each one's
 * multiplier, display label and the next step in a repeating cycle.
 */
package link.roadio.riff.player.core.playback

import java.util.Locale

enum class AudiobookSpeed(val tenths: Int) {
    SEVEN_TENTHS(7),
    EIGHT_TENTHS(8),
    NINE_TENTHS(9),
    NORMAL(10),
    ELEVEN_TENTHS(11),
    TWELVE_TENTHS(12),
    THIRTEEN_TENTHS(13),
    FOURTEEN_TENTHS(14),
    FIFTEEN_TENTHS(15);

    val multiplier: Float
        get() = tenths / 10f

    val label: String
        get() = String.format(Locale.ROOT, "%1.1fx", multiplier)

    fun next(): AudiobookSpeed {
        val current = ordinal
        // The modulo makes FIFTEEN_TENTHS wrap back to SEVEN_TENTHS.
        val nextIndex = (current + 1) % entries.size
        return entries[nextIndex]
    }

    companion object {
        /**
         * Any tenths value not declared above throws instead of falling back to a default.
         */
        fun fromTenths(tenths: Int): AudiobookSpeed = entries.firstOrNull { it.tenths == tenths }
            ?: throw IllegalArgumentException("Unsupported audiobook speed: $tenths")
    }
}
