/*
 * Holds an artist record, exposing its name as the artist attribute and its life flags with 8 ORed
 * in.
 */
package link.roadio.cuetree

data class Artist(
    val id: Long,
    val key: String,
    val name: String,
    val albums: List<Long>,
    val life: Life
) {
    val attributes get() = mapOf("artist" to listOf(name))
    val flags get() = life.flags or 8
}
