/*
 * One track or chapter of a source: where it starts and ends, why it ends there, its tags, CUE
 * indexes and gaps, extra attributes and artwork.
 */
package link.roadio.cuegrain

public data class Entry(
    val id: String,
    val number: Int? = null,
    val kind: String = "chapter",
    val start: Position? = null,
    val end: Position? = null,
    val endReason: String? = null,
    val tags: List<Tag> = emptyList(),
    val indexes: List<CueIndex> = emptyList(),
    val pregap: MediaTime? = null,
    val postgap: MediaTime? = null,
    val attributes: Map<String, String> = emptyMap(),
    val artwork: List<Artwork> = emptyList(),
) {
    val riffFeatures: RiffFeatures get() = Metadata.riffFeatures(tags)
}
