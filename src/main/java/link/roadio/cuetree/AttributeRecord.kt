/*
 * Pairs a catalog value with its life; flags always have the 8 bit set.
 */
package link.roadio.cuetree

data class AttributeRecord(
  val value: AttributeValue,
  val life: Life,
) {
  val id get() = value.id
  val flags get() = life.flags or 8
}
