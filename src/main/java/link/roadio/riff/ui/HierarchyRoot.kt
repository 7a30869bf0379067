/*
 * Each browse root has a display label, a category id with the prefix category:, and an icon name.
 */
package link.roadio.riff.ui

/** The top-level browse categories. */
enum class HierarchyRoot(val label: String, val categoryId: String, val icon: String) {
    ALBUMS("Albums", "category:albums", "album"),
    ARTISTS("Artists", "category:artists", "artist"),
    GENRES("Genres", "category:genres", "genre"),
    PLAYLISTS("Playlists", "category:playlists", "playlist"),
    FOLDERS("Folders", "category:folders", "folder"),
}
