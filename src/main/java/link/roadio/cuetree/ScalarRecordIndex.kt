/*
 * Looks up a record's position by its long key.
 */
package link.roadio.cuetree

internal class ScalarRecordIndex(size: Int, key: (Int) -> Long) {
  /**
   * Positions sorted by key; ids holds those keys in the same order.
   */
  private val records = (0..<size).sortedBy(key).toIntArray()
  private val ids = LongArray(size) { key(records[it]) }

  fun find(id: Long): Int {
    val i = scalarIndex(ids.size, ids::get, id)
    // Returns -1 when scalarIndex finds no match.
    return if (i == null) -1 else records[i]
  }
}
