/*
 * Holds a numeric feature value paired with an optional confidence score.
 */
package link.roadio.cuegrain

data class RiffMetric(val value: Float, val confidence: Float? = null)
