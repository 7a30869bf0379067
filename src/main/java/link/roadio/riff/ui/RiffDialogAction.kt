/*
 * Describes a dialog button: its label, click handler and optional long-press action.
 */
package link.roadio.riff.ui

data class RiffDialogAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val onLongClick: (() -> Unit)? = null,
    val onLongClickLabel: String? = null
)
