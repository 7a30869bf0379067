/*
 * Pairs a media id with an occurrence id and ordinal; equality compares all three.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.indexer.core.media.MediaId

data class PlaylistOccurrence(val occurrenceId: Long, val ordinal: Int, val mediaId: MediaId)
