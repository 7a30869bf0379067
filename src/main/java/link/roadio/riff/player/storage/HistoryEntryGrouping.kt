/*
 * Groups history entries by media and generation, for use with Kotlin grouping operations such as
 * eachCount or fold.
 */
package link.roadio.riff.player.storage

import kotlin.collections.Grouping

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.userstate.model.HistoryEntryModel

class HistoryEntryGrouping(
	private val source: Iterable<HistoryEntryModel>,
) : Grouping<HistoryEntryModel, Pair<MediaId, Long>> {
	override fun sourceIterator(): Iterator<HistoryEntryModel> = source.iterator()

	/**
	 * The MediaId's flag is bit 56 of flagsData, so flagsData of 1L shl 56 gives true and 0 gives
	 * false.
	 */
	override fun keyOf(value: HistoryEntryModel): Pair<MediaId, Long> = Pair(
		MediaId(value.mediaHi, value.mediaLo, (value.flagsData ushr 56 and 1L) != 0L),
		value.generation,
	)
}
