/*
 * What a selected Auto item asks to play: a queue occurrence at a given revision, or a container
 * with one chosen child.
 */
package link.roadio.riff.player.auto

import link.roadio.riff.ui.BrowserItem

internal sealed interface AutoPlayRequest {
    data class Occurrence(val revision: Long, val occurrenceId: Long, val ordinal: Int) : AutoPlayRequest
    data class Context(val container: BrowserItem, val selectedId: String) : AutoPlayRequest
}
