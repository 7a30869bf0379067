/*
 * Holds an index, optional base and album numbers, and a folder flag.
 */
package link.roadio.riff.player.library

data class CatalogOccurrence(
    val index: Int,
    val base: Int? = null,
    val album: Int? = null,
    val folder: Boolean = false
)
