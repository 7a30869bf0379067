/*
 * Immutable value holding a media key as Long halves hi and lo, with loPresent flagging lo.
 */
package link.roadio.riff.userstate.model

data class MediaKeyModel(
    val hi: Long = 0L,
    val lo: Long = 0L,
    val loPresent: Boolean = false,
)
