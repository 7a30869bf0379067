/*
 * Memo key of one identity hash: the base position, its stamp, the fragment span and which part.
 */
package link.roadio.cuetree

data class HashKey(val base: Int, val stamp: Stamp, val span: Span?, val low: Boolean)
