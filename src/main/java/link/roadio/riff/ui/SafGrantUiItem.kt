/*
 * Holds one media folder grant for display: its id (the tree URI) and label.
 */
package link.roadio.riff.ui

data class SafGrantUiItem(val id: String, val label: String)
