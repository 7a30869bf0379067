/*
 * Describes an action button with icon, label and enabled flag, clicked through a PlayerUiAction
 * or a callback, with an optional long-click action and label.
 */
package link.roadio.riff.ui

internal data class TopActionSpec(
    val icon: String,
    val label: String,
    val enabled: Boolean = true,
    val action: PlayerUiAction? = null,
    val onClick: (() -> Unit)? = null,
    val enabledAppearance: Boolean? = null,
    val onLongClick: PlayerUiAction? = null,
    val onLongClickLabel: String? = null
)
