/*
 * A schema type: nonzero size means an inline struct, zero a table.
 */
package link.roadio.riff.userstate

data class WireShape(val size: Int, val fields: List<WireField>)
