/*
 * Pairs an index number with its Position.
 */
package link.roadio.cuegrain

public data class CueIndex(
    val number: Int,
    val position: Position
)
