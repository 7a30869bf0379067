/*
 * Budgets for one parse: parser steps, bytes per read and in total, diagnostics kept, tag fields,
 * entries, bytes of one text value, and CHAP/CTOC nesting depth.
 */
package link.roadio.cuegrain

public data class Limits(
    val elements: Int = 1_000_000,
    val metadataBytes: Int = 16 * 1024 * 1024,
    val totalReadBytes: Int = 64 * 1024 * 1024,
    val diagnostics: Int = 1_000,
    val fields: Int = 10_000,
    val entries: Int = 10_000,
    val textBytes: Int = 1024 * 1024,
    val nesting: Int = 8,
)
