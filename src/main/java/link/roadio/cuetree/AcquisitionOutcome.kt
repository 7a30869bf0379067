/*
 * Lists the acquisition results that are passed to AcquisitionGuard.finish.
 */
package link.roadio.cuetree

internal enum class AcquisitionOutcome {
    SUCCESS,
    FAILURE,
    CANCELLED,
}
