/*
 * A keypad press: one letter group, or backspace.
 */
package link.roadio.riff.ui

sealed interface AzKey {
    data class Group(val group: AzGroup) : AzKey
    data object Backspace : AzKey
}
