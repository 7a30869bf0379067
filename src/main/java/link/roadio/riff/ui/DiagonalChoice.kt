/*
 * Enumerates three layout choices for the UI: DIAGONAL, CARD and AUTO.
 */
package link.roadio.riff.ui

enum class DiagonalChoice {
    DIAGONAL, CARD, AUTO
}
