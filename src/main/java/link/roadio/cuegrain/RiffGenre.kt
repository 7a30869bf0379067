/*
 * Holds a genre label paired with an optional confidence score.
 */
package link.roadio.cuegrain

data class RiffGenre(val value: String, val confidence: Float? = null)
