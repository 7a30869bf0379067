/*
 * Construction throws IllegalArgumentException unless exactly one field is set and any text is
 * non-blank.
 */
package link.roadio.cuetree

/** A genre reference holds exactly one form: a dictionary id or non-blank text. */
data class GenreRef(
    val dictionaryId: Long? = null,
    val text: String? = null,
) {
    init {
        require((dictionaryId == null) != (text == null))
        require(text == null || text.isNotBlank())
    }
}
