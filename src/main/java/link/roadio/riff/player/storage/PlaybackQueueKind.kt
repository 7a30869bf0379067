/*
 * The three kinds a playback queue can have: manual, permanent playlist or AI.
 */
package link.roadio.riff.player.storage

enum class PlaybackQueueKind { MANUAL, PERMANENT_PLAYLIST, AI }
