/*
 * Undoes one pane's registration of A–Z key bounds when its effect leaves composition.
 */
package link.roadio.riff.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

// Handed to DisposableEffectScope.onDispose; removes only this pane's keys from the shared bounds map.
internal class AzSearchDisposable(
    private val groups: List<AzKey>,
    private val keyBounds: MutableMap<AzKey, Rect>,
) : DisposableEffectResult {
    override fun dispose() {
        // remove ignores keys that are absent, so a second dispose has no further effect.
        groups.forEach(keyBounds::remove)
    }
}
