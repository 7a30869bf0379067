/*
 * Holds one storage option for display: id, label and optional portable volume id.
 */
package link.roadio.riff.ui

data class DataStorageUiItem(val id: String, val label: String, val portableVolumeId: String? = null)
