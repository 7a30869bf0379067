/*
 * A genre entry whose attributes always hold its name under genre, plus the dictionary id as text
 * under genreId when the reference has one.
 */
package link.roadio.cuetree

/** A genre catalog entry; the id is random unless given. */
data class Genre(
    val ref: GenreRef,
    val name: String,
    val albums: List<Long>,
    val life: Life,
    val id: Long = RandomIds.next(),
) {
    val attributes: Map<String, List<String>>
        get() = mapOf("genre" to listOf(name)) +
            (ref.dictionaryId?.let { mapOf("genreId" to listOf(it.toString())) } ?: emptyMap())

    /**
     * Bit 8 is always set on top of the life flags.
     */
    val flags: Int get() = life.flags or 8
}
