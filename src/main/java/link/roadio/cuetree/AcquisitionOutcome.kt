/*
 * Lists the acquisition results that are passed to AcquisitionGuard.finish.
 */
package link.roadio.cuetree

enum class AcquisitionOutcome {
    SUCCESS,
    FAILURE,
    CANCELLED,
}
