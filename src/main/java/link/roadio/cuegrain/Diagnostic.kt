/*
 * One problem found while reading an input: code, severity ("warning" or "error"), the input id,
 * where in it, and a message.
 */
package link.roadio.cuegrain

public data class Diagnostic(
    val code: String,
    val severity: String,
    val input: String,
    val location: String? = null,
    val message: String,
)
