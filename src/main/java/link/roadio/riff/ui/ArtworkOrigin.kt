/*
 * Lists where artwork came from: embedded, a directory, or the default.
 */
package link.roadio.riff.ui

enum class ArtworkOrigin {
    EMBEDDED,
    DIRECTORY,
    DEFAULT,
}
