/*
 * Holds a page, row index, scroll offset and optional focused item id.
 */
package link.roadio.riff.ui

data class SelectorAnchor(val page: Int, val index: Int, val offset: Int, val focusedItemId: String?)
