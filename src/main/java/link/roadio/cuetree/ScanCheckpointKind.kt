/*
 * Names what kind of unit a scan progress checkpoint reports on.
 */
package link.roadio.cuetree

public enum class ScanCheckpointKind { MEDIA, EXPLICIT_TABLE, DIRECTORY, STAGE }
