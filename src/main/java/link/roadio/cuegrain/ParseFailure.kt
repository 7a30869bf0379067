/*
 * A hard parse error with its diagnostic code; Cuegrain.read reports it instead of throwing.
 */
package link.roadio.cuegrain

public class ParseFailure(public val code: String, message: String) : IllegalArgumentException(message)
