/*
 * Holds one calibration session's mutable choices and candidate pixel-per-millimetre values; clear
 * resets every field to its declared default, and isInitialized needs both candidates set.
 */
package link.roadio.riff.ui

/** Transient state of a calibration session. */
class CalibrationSessionState {
    var modeIndex: Int = 0
    var euroIndex: Int = 2
    var candidateXPxPerMm: Float? = null
    var candidateYPxPerMm: Float? = null
    var initialWidth: Float? = null
    var initialHeight: Float? = null

    val isInitialized: Boolean
        get() = candidateXPxPerMm != null && candidateYPxPerMm != null

    fun clear() {
        modeIndex = 0
        euroIndex = 2
        candidateXPxPerMm = null
        candidateYPxPerMm = null
        initialWidth = null
        initialHeight = null
    }
}
