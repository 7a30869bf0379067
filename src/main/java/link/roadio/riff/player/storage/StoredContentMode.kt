/*
 * Two content modes, MUSIC and AUDIOBOOK.
 */
package link.roadio.riff.player.storage

enum class StoredContentMode { MUSIC, AUDIOBOOK }
