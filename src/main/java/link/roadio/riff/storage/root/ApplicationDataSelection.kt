/*
 * Pairs a data location with an optional portable volume id, null by default.
 */
package link.roadio.riff.storage.root

data class ApplicationDataSelection(
    val location: ApplicationDataLocation,
    val portableVolumeId: String? = null,
)
