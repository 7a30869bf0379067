/*
 * Describes one parsed source and its collections; the derived views below are recomputed from the
 * tags on each read.
 */
package link.roadio.cuegrain

data class Source(
    val kind: String,
    val id: String,
    val location: String,
    val tags: List<Tag> = emptyList(),
    val entries: List<Entry> = emptyList(),
    val tables: List<TableOfContents> = emptyList(),
    val files: List<FileReference> = emptyList(),
    val artwork: List<Artwork> = emptyList(),
    val gains: List<Gain> = emptyList(),
    val attributes: Map<String, String> = emptyMap()
) {
    /**
     * The second flag is true only when kind equals "cue".
     */
    val metadata: Map<String, List<String>> get() = Metadata.normalized(tags, kind == "cue")
    val riffFeatures: RiffFeatures get() = Metadata.riffFeatures(tags)
}
