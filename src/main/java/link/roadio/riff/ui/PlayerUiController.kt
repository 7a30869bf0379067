/*
 * Exposes the current UI state, closable observation and action dispatch.
 */
package link.roadio.riff.ui

internal interface PlayerUiController {
    val state: PlayerUiState

    fun observe(observer: (PlayerUiState) -> Unit): AutoCloseable

    fun dispatch(action: PlayerUiAction)
}
