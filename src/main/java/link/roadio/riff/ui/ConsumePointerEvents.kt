/*
 * Never returns on its own: it waits for events endlessly and ends only when its coroutine is
 * cancelled.
 */
package link.roadio.riff.ui

import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows every pointer event so nothing underneath receives it.
private suspend fun PointerInputScope.consumePointerEvents() {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
