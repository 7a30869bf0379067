/*
 * Optional window in microseconds where begin defaults to zero and end must exceed it.
 */
package link.roadio.cuetree

data class Span(val beginUs: Long? = null, val endUs: Long? = null) {
    init {
        val begin = beginUs ?: 0L
        require((beginUs ?: 0L) >= 0 && (endUs == null || endUs > begin))
    }
}
