/*
 * Holds an album with its tracks, sources, attributes and Life, and exposes packed flags.
 */
package link.roadio.cuetree

/**
 * Kind ordinal 2 with life flags 1 gives 16384 or 1 or 8, which is 16393.
 */
data class Album(
    val id: Long,
    val kind: AlbumKind,
    val title: String,
    val tracks: List<MediaId>,
    val sources: List<Int>,
    val attributes: Map<String, List<String>>,
    val life: Life,
) {
    /** Kind ordinal from bit 13 upward, combined with the life flags and bit 3. */
    val flags: Int get() = (kind.ordinal shl Flags.KIND_SHIFT) or life.flags or 8
}
