/*
 * Holds an album's source indexes, plus a sorted copy built once at construction so lookups can
 * rely on ascending order.
 */
package link.roadio.riff.player.library

data class FolderAlbumContainer(
    val id: Long,
    val base: Int,
    val album: Int,
    val sources: IntArray,
) {
    val lookup: IntArray = sources.sortedArray()
}
