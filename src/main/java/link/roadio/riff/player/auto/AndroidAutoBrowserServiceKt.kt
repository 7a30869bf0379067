/*
 * Keys a stored playlist by id, revision and name, so changing any of the three gives a new key.
 */
@file:JvmName("AndroidAutoBrowserServiceKt")

package link.roadio.riff.player.auto

import link.roadio.riff.player.storage.PermanentPlaylist

internal fun hostPlaylistKey(playlist: PermanentPlaylist): Triple<Long, Long, String> = Triple(
    playlist.playlistId,
    playlist.revisionId,
    playlist.name,
)
