/*
 * Construction throws IllegalArgumentException when any value breaks the checks below.
 */
package link.roadio.riff.player.storage

import kotlin.collections.setOf

data class StoredAiSelection(
	val queueSize: Int = 20,
	val pteBandsMask: Int = 0,
	val arousal: Float = 0f,
	val valence: Float = 0f,
) {
	init {
		require(queueSize in setOf(10, 20, 50))
		require(pteBandsMask in 0..7)
		// Of the three bits, at most two may be set: 5 passes, 7 fails.
		require(pteBandsMask.countOneBits() <= 2)
		require(arousal.isFinite() && arousal in -1f..1f)
		require(valence.isFinite() && valence in -1f..1f)
	}
}
