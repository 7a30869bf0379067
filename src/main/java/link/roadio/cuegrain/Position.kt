/*
 * A time within a named file; OggReader rewrites file to the Ogg stream id.
 */
package link.roadio.cuegrain

public data class Position(
  val file: String,
  val time: MediaTime
)
