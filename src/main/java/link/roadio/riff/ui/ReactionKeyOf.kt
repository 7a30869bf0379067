/*
 * Function reference that extracts a browser item's reaction key, which may be null.
 */
package link.roadio.riff.ui

private val ReactionKeyOf: (BrowserItem) -> String? = BrowserItem::reactionKey
