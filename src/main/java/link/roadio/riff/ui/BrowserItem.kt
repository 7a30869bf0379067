/*
 * True only for non-bookmark, non-playlist items that are aiReactionEligible.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

val BrowserItem.hierarchyUsesActionTier: Boolean
    get() = !bookmarks && kind != BrowserKind.PLAYLIST && aiReactionEligible

/**
 * An immutable data class, so equals, hashCode and copy cover every constructor field, including
 * the nested children list; reactionKey defaults to the id passed in.
 */
data class BrowserItem(
  val id: String,
  val label: String,
  val kind: BrowserKind,
  val icon: String? = null,
  val playable: Boolean = false,
  val enabled: Boolean = true,
  val mediaId: MediaId? = null,
  val artist: String = "",
  val album: String = "",
  val sourceFileName: String = "",
  val fragment: Boolean = false,
  val discNumber: Long? = null,
  val trackNumber: Long? = null,
  val reactionKey: String = id,
  val sourceBindingId: Long? = null,
  val playbackSource: PlaybackSourceRef? = null,
  val playlistId: Long? = null,
  val playlistRevisionId: Long? = null,
  val playlistOccurrenceId: Long? = null,
  val bookmarks: Boolean = false,
  val bookmarkMarkId: Long? = null,
  val bookmarkOrdinal: Int? = null,
  val bookmarkPositionUs: Long? = null,
  val audiobook: Boolean = false,
  val automaticAudiobook: Boolean = false,
  val aiReactionEligible: Boolean = true,
  val albumGroupId: Long? = null,
  val tocMarkersMs: List<Long> = emptyList(),
  val children: List<BrowserItem> = emptyList(),
  val ignoreLeadingArticles: Boolean = false,
  val genreId: Long? = null,
  val comparisonNameOverride: String? = null,
  val catalog: BrowserCatalog? = null,
) {
  /**
   * Recomputed on every read: a non-null override wins (even an empty string), and only null falls
   * back to label.
   */
  internal val comparisonName: String get() = comparisonNameOverride ?: label
  /**
   * Computed once when the item is built. Declared in the body, it stays out of equals, hashCode
   * and toString, and copy recomputes it from the new fields.
   */
  internal val comparisonLabel: String = browseComparisonName(comparisonName, ignoreLeadingArticles)
}
