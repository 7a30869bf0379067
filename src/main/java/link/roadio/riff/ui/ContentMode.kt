/*
 * Selects whether content is treated as music or as audiobooks.
 */
package link.roadio.riff.ui

internal enum class ContentMode { MUSIC, AUDIOBOOK }
