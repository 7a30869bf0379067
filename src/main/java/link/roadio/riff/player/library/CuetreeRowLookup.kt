/*
 * Maps browse row ids to catalog records and back again: rowIdentity builds the id string for a
 * record in a collection, and rowRecord parses it and re-checks that the record still exists, is
 * available and belongs to that collection. A collection name can carry a numeric base after its
 * first colon, which selects an artist, genre, album, container or parent folder. Media containers
 * are encoded as negative records, -1 - index, so they share the Int result with node records.
 */
package link.roadio.riff.player.library

import link.roadio.cuetree.NodeKind

/** Resolves a row id back to its current record within the given collection, or null if it is not there. */
internal fun CuetreeBrowseCatalog.rowRecord(collection: String, row: String): Int? {
    // Reads the segment between the first and second colon as unsigned hex, so ids with the top
    // bit set still round-trip: rowIdentity writes them through toULong, and
    // "album:ffffffffffffffff" parses back to -1L.
    val id = row.substringAfter(':').substringBefore(':').toULongOrNull(16)?.toLong()
    // Null when the collection has no colon or a non-numeric suffix, so plain collections such as
    // "albums" have no base.
    val collectionBase = collection.substringAfter(':', "").toIntOrNull()
    return when {
        collection == "albums" || collection.startsWith("artist-albums:") || collection.startsWith("genre-albums:") -> {
            if (!row.startsWith("album:")) return null
            val album = id?.let(snapshot::albumIndex)?.takeIf { it >= 0 && albumVisible(it) } ?: return null
            val allowed = when (collection) {
                "albums" -> true
                else -> when {
                    collection.startsWith("artist-albums:") -> {
                        // The artist's album list is sorted, so binarySearch answers membership.
                        collectionBase != null && collectionBase in facts.artistAlbums.indices &&
                            facts.artistAlbums[collectionBase].binarySearch(album) >= 0
                    }

                    else -> collectionBase != null && collectionBase in facts.genreAlbums.indices &&
                        facts.genreAlbums[collectionBase].binarySearch(album) >= 0
                }
            }
            album.takeIf { allowed }
        }
        collection == "artists" -> {
            if (!row.startsWith("artist:")) return null
            id?.let(snapshot::artistIndex)?.takeIf { it >= 0 && artistIndices.binarySearch(it) >= 0 }
        }
        collection == "genres" -> {
            if (!row.startsWith("genre:")) return null
            id?.let(snapshot::genreIndex)?.takeIf { it >= 0 && genreIndices.binarySearch(it) >= 0 }
        }
        else -> {
            // For node rows the same segment is read as a decimal record index, and it is dropped
            // when it falls outside the snapshot's node range.
            val record = row.substringAfter(':').substringBefore(':').toIntOrNull()?.takeIf { it in snapshot.nodes.indices }
            when {
                collection.startsWith("album-tracks:") -> {
                    record?.takeIf {
                        row.startsWith("track-row:") &&
                            collectionBase != null &&
                            collectionBase in facts.albumSourceLookup.indices &&
                            facts.albumSourceLookup[collectionBase].binarySearch(it) >= 0
                    }
                }

                collection.startsWith("file-members:") -> {
                    // The collection base is the container index; the row must repeat the record
                    // and the container's base exactly as rowIdentity writes them.
                    val container = if (record != null) collectionBase?.let(facts.containers.records::getOrNull) else null
                    record?.takeIf {
                        container != null &&
                            row == "folder-track-row:$it:${container.base}" &&
                            container.lookup.binarySearch(it) >= 0 &&
                            snapshot.nodeAvailable(it)
                    }
                }

                collection == "retained" || collection == "tracks" -> {
                    // "retained" accepts any media record, while "tracks" also requires it to be
                    // playable.
                    record.takeIf { it != null && isMedia(it) && (collection == "retained" || playable(it)) }
                }
                // Checked before the folder branches because container rows also appear in
                // folder-children collections; for example, container 3 returns -4, which
                // rowIdentity maps back to 3.
                row.startsWith("media-container:") && collection.startsWith("folder-children:") -> {
                    val container = fileIndex(row)
                    val parent = collectionBase
                    val ok = container != null && snapshot.nodeAvailable(facts.containers.records[container].base) &&
                        snapshot.parentOf(facts.containers.records[container].base) == parent
                    container?.takeIf { ok }?.let { -1 - it }
                }
                row.startsWith("folder:") -> {
                    val folder = id?.let(::folderIndex)?.takeIf { snapshot.nodeAvailable(it) }
                    when {
                        folder == null -> null
                        collection == "folders" -> folder.takeIf { facts.rootFolders.binarySearch(it) >= 0 }
                        collection.startsWith("folder-children:") ->
                            folder.takeIf { snapshot.parentOf(it) == collectionBase }
                        else -> null
                    }
                }
                record != null && collection.startsWith("folder-children:") ->
                    record.takeIf {
                        /**
                         * Loose tracks repeat their record twice, and records that are structured
                         * container bases are rejected here.
                         */
                        row == "folder-track-row:$it:$it" &&
                        snapshot.nodeKind(it) == NodeKind.MEDIA && snapshot.nodeAvailable(it) &&
                        snapshot.parentOf(it) == collectionBase &&
                        it !in facts.containers.structuredBases
                    }
                else -> null
            }
        }
    }
}

/** Builds the row id for a record in the given collection. */
internal fun CuetreeBrowseCatalog.rowIdentity(collection: String, record: Int): String = when {
    collection == "albums" || collection.startsWith("artist-albums:") || collection.startsWith("genre-albums:") ->
        "album:" + snapshot.albumId(record).toULong().toString(16)
    collection == "artists" -> "artist:" + snapshot.artistId(record).toULong().toString(16)
    collection == "genres" -> "genre:" + snapshot.genreId(record).toULong().toString(16)
    collection == "folders" -> "folder:" + snapshot.nodeId(record).hi.toULong().toString(16)
    collection.startsWith("folder-children:") ->
        if (record < 0) fileId(-1 - record)
        else if (snapshot.nodeKind(record) == NodeKind.DIRECTORY) "folder:" + snapshot.nodeId(record).hi.toULong().toString(16)
        else "folder-track-row:$record:$record"
    collection.startsWith("file-members:") ->
        "folder-track-row:$record:${facts.containers.records[collection.substringAfter(':').toInt()].base}"
    else -> "track-row:$record"
}
