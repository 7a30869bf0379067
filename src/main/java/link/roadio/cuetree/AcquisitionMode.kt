/*
 * Lists the acquisition modes that AcquisitionGuard.mode can choose for a source.
 */
package link.roadio.cuetree

enum class AcquisitionMode {
    NORMAL,

    ISOLATED,

    QUARANTINE,
}
