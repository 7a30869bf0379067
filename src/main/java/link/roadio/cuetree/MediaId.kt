/*
 * Pairs a required high component with an optional low one.
 */
package link.roadio.cuetree

data class MediaId(val hi: Long, val lo: Long? = null)
