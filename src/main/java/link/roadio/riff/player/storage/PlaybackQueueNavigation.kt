/*
 * Declares lookups of an ordinal by id and of a shuffled position.
 */
package link.roadio.riff.player.storage

interface PlaybackQueueNavigation {
    fun ordinal(id: Long): Int?

    fun shuffled(position: Int): Int
}
