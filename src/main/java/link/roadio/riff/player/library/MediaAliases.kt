/*
 * Lets alias ids resolve to whatever their canonical id already resolves to.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.media.MediaId

internal fun <T> Map<MediaId, T>.includingAliases(aliases: Map<MediaId, MediaId>): Map<MediaId, T> =
    this + aliases.mapNotNull { (alias, canonical) -> get(canonical)?.let { alias to it } }

internal fun Set<MediaId>.includingAliases(aliases: Map<MediaId, MediaId>): Set<MediaId> =
    this + aliases.filter { it.value in this }.keys
