/*
 * Two override choices, BOOK and MUSIC.
 */
package link.roadio.riff.player.storage

enum class StoredAudiobookOverride { BOOK, MUSIC }
