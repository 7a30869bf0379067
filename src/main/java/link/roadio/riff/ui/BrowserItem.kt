/*
 * True only for non-bookmark, non-playlist items that are aiReactionEligible.
 */
package link.roadio.riff.ui

val BrowserItem.hierarchyUsesActionTier: Boolean
    get() = !bookmarks && kind != BrowserKind.PLAYLIST && aiReactionEligible
