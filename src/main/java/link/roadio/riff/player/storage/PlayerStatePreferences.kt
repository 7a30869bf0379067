/*
 * Maps StoredPreference to the stored integers 0, 1 and 2 and back; any other integer throws
 * IllegalStateException.
 */
package link.roadio.riff.player.storage

internal fun preference(value: Int): StoredPreference =
    when (value) {
      0 -> StoredPreference.NEUTRAL
      1 -> StoredPreference.LIKED
      2 -> StoredPreference.DISLIKED
      else -> error("Invalid preference")
    }

internal fun preference(value: StoredPreference): Int =
    when (value) {
      StoredPreference.NEUTRAL -> 0
      StoredPreference.LIKED -> 1
      StoredPreference.DISLIKED -> 2
    }
