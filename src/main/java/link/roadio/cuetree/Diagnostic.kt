/*
 * A diagnostic code and message tied to the input id.
 */
package link.roadio.cuetree

data class Diagnostic(val code: String, val source: String, val message: String)
