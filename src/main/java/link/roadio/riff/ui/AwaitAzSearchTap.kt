/*
 * Touch filter for the A–Z search grid. A touch that starts on a key is left for the key handlers.
 * Any other touch is consumed on the Initial pass, so later pointer handlers see it as already
 * consumed.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * On the first Initial pass, if the finger is on an A–Z key, does nothing. Otherwise consumes
 * the down and every following change on the Initial pass until all pointers are released.
 */
internal suspend fun AwaitPointerEventScope.awaitAzSearchTap(
    keyBounds: Map<AzKey, Rect>,
    gridOrigin: MutableState<Offset>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Down positions are local, so gridOrigin is added before testing against keyBounds.
    if (keyBounds.values.any { it.contains(down.position + gridOrigin.value) }) return

    down.consume()
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
        // The loop ends once every pointer is up, so the next touch gets a fresh key check.
        if (event.changes.none(PointerInputChange::pressed)) return
    }
}
