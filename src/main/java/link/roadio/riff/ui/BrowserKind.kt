/*
 * Lists the node kinds a browser item or row key can have.
 */
package link.roadio.riff.ui

enum class BrowserKind { ROOT, CATEGORY, ALBUM, ARTIST, GENRE, FOLDER, TRACK, PLAYLIST, AI }
