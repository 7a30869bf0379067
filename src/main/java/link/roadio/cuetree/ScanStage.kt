/*
 * Names the scan phase that a progress report belongs to.
 */
package link.roadio.cuetree

public enum class ScanStage { DISCOVERY, ACQUISITION }
