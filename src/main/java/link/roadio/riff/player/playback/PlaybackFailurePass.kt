/*
 * Remembers failed indices so that a run of skips never revisits one or moves to a negative index.
 */
package link.roadio.riff.player.playback

class PlaybackFailurePass {
    private val failed = mutableSetOf<Int>()

    fun canAdvance(current: Int, next: Int): Boolean {
        failed += current
        return next >= 0 && next !in failed
    }

    fun reset() {
        failed.clear()
    }
}
