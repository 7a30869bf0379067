/*
 * Links a key to the set of media ids that belong to it.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

data class BrowserMembership(
    val key: String,
    val mediaIds: Set<MediaId>,
)
