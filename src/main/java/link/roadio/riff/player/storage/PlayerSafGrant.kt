/*
 * Pairs a URI string with a display label as plain immutable data.
 */
package link.roadio.riff.player.storage

data class PlayerSafGrant(
  val uri: String,
  val label: String,
)
