/*
 * Holds the queue's media ids, checkpoint index and resolved checkpoint track.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

internal data class PreparedQueuePresentation(
    val mediaIds: List<MediaId>,
    val index: Int,
    val track: BrowserItem?,
)
