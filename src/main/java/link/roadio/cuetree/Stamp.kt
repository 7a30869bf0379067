/*
 * Pairs a modification time with a size that must not be negative.
 */
package link.roadio.cuetree

data class Stamp(val modified: Long, val size: Long) { init { require(size >= 0) } }
