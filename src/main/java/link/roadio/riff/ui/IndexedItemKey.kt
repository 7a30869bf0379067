/*
 * Calls key with the receiver index and its item; the index must be in range.
 */
package link.roadio.riff.ui

private fun Int.indexedItemKey(
    key: (Int, Any?) -> Any,
    items: List<Any?>,
): Any =
    key(this, items[this])
