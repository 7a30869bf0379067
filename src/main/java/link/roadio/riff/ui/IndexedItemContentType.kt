/*
 * Returns itemContentType for the item at the receiver index, which must be in range.
 */
package link.roadio.riff.ui

private fun Int.indexedItemContentType(
    items: List<Any?>,
    itemContentType: (Any?) -> Any?,
): Any? =
    itemContentType(items[this])
