/*
 * Selects whether content is treated as music or as audiobooks.
 */
package link.roadio.riff.ui

enum class ContentMode { MUSIC, AUDIOBOOK }
