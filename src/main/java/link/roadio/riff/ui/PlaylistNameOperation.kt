/*
 * Tells whether a playlist name prompt creates or renames a playlist.
 */
package link.roadio.riff.ui

enum class PlaylistNameOperation { CREATE, RENAME }
