/*
 * One Android Auto row: its ID, title, subtitle, and browse and play flags.
 */
package link.roadio.riff.player.auto

data class AutoMediaEntry(val id: String, val title: String, val subtitle: String = "", val browsable: Boolean = false, val playable: Boolean = false)
