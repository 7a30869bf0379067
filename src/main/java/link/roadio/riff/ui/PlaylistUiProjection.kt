/*
 * Builds the playlists branch of the browser tree from stored playlists, and supplies the row ids,
 * selector entries, row actions and opened-playlist state that depend on it. projectPlaylists
 * keeps only playlists whose kind matches the content mode and makes one playlist row per list.
 * Each row's children are a lazy BrowserRows made by lazyDisplayRows, and the rows replace the
 * children of the playlists category in the library root. Track details come from the root's
 * catalog when it has one, otherwise from the given track list keyed by media id.
 * openCommittedPlaylist and playlistSelectorItems find rows by the string ids built here, so the
 * id formats must stay in step.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.BookmarkMark
import link.roadio.riff.player.storage.PermanentPlaylist
import link.roadio.riff.player.storage.PlaylistKind

/**
 * Returns a copy of libraryRoot; every category except the playlists one is passed through
 * unchanged.
 */
internal fun projectPlaylists(
    libraryRoot: BrowserItem,
    playlists: List<PermanentPlaylist>,
    tracks: List<BrowserItem>,
    ignoreLeadingArticles: Boolean = false,
    contentMode: ContentMode = ContentMode.MUSIC,
): BrowserItem {
    // When a catalog is present it answers every lookup, and libraryTracks is never built.
    val catalog = libraryRoot.catalog
    // Built on the first lookup only. Tracks without a media id are dropped. Among duplicates of
    // one media id, the first playable item wins, otherwise the first item; for example,
    // [unplayable A, playable A] resolves to the second.
    val libraryTracks = lazy {
        tracks.filter { it.mediaId != null }.groupBy { it.mediaId!! }.mapValues { (_, duplicates) ->
            duplicates.firstOrNull { it.playable } ?: duplicates.first()
        }
    }
    fun sourceItem(id: MediaId): BrowserItem? = if (catalog != null) catalog.track(id) else libraryTracks.value[id]
    // With a catalog, availability is whatever the catalog reports; without one, a media id counts
    // as available only if its library item exists and is playable.
    fun isAvailable(id: MediaId): Boolean = catalog?.available(id) ?: (libraryTracks.value[id]?.playable == true)
    // Audiobook mode lists only BOOK playlists and music mode only MUSIC ones, so the two kinds
    // never share the branch.
    val kind = if (contentMode == ContentMode.AUDIOBOOK) PlaylistKind.BOOK else PlaylistKind.MUSIC
    val playlistRows = playlists.filter { it.kind == kind }.map { playlist ->
        val displayName = if (playlist.kind == PlaylistKind.BOOK) playlist.name.removePrefix("Bookmarks for ") else playlist.name
        // Bookmark lists become one row per mark, labelled "label, time" and tied to the
        // occurrence the mark's ordinal points at. Music lists become one row per occurrence.
        val children = if (playlist.kind == PlaylistKind.BOOK) {
            // Sorting by ordinal, then position, then markId gives a fixed order even when marks
            // tie. The filter drops marks whose ordinal is outside occurrences, so the later
            // playlist.occurrences[mark.ordinal] lookups cannot go out of range.
            val resolved = playlist.marks.sortedWith(compareBy<BookmarkMark>({ it.ordinal }, { it.positionUs }, { it.markId }))
                .filter { it.ordinal in playlist.occurrences.indices }
            // Rows are built on demand, so large bookmark lists are never
            // turned into BrowserItems all at once.
            lazyDisplayRows(
                source = resolved,
                idOf = { bookmarkItemId(playlist.playlistId, it.markId) },
                mediaIdOf = { playlist.occurrences[it.ordinal].mediaId },
                availableMedia = { isAvailable(it) },
                keyOf = { mark -> BrowserRowKey(bookmarkItemId(playlist.playlistId, mark.markId), "${mark.label}, ${formatBookmarkTime(mark.positionUs)}", BrowserKind.TRACK, actionTier = false) },
                rowOf = { mark ->
                    val occurrence = playlist.occurrences[mark.ordinal]
                    val source = sourceItem(occurrence.mediaId)
                    BrowserItem(bookmarkItemId(playlist.playlistId, mark.markId), "${mark.label}, ${formatBookmarkTime(mark.positionUs)}", BrowserKind.TRACK, playable = source?.playable == true, enabled = source?.playable == true, mediaId = occurrence.mediaId, artist = source?.artist.orEmpty(), album = displayName, reactionKey = trackReactionKey(occurrence.mediaId), sourceBindingId = source?.sourceBindingId, playbackSource = source?.playbackSource, playlistId = playlist.playlistId, playlistRevisionId = playlist.revisionId, bookmarks = true, bookmarkMarkId = mark.markId, bookmarkOrdinal = mark.ordinal, bookmarkPositionUs = mark.positionUs, audiobook = true, aiReactionEligible = false)
                },
            )
        } else lazyDisplayRows(
            source = playlist.occurrences,
            idOf = { playlistOccurrenceItemId(playlist.playlistId, it.occurrenceId) },
            mediaIdOf = { it.mediaId },
            availableMedia = { isAvailable(it) },
            keyOf = { occurrence ->
                (catalog?.trackKey(occurrence.mediaId) ?: sourceItem(occurrence.mediaId)?.let { BrowserRowKey(it.id, it.label, it.kind, comparisonName = it.comparisonName, genreId = it.genreId, actionTier = it.hierarchyUsesActionTier) } ?: BrowserRowKey("", "Track", BrowserKind.TRACK))
                    .copy(id = playlistOccurrenceItemId(playlist.playlistId, occurrence.occurrenceId))
            },
            rowOf = { occurrence ->
                val source = sourceItem(occurrence.mediaId)
                BrowserItem(playlistOccurrenceItemId(playlist.playlistId, occurrence.occurrenceId), source?.label ?: "Track", BrowserKind.TRACK, playable = source?.playable == true, enabled = source?.playable == true, mediaId = occurrence.mediaId, artist = source?.artist.orEmpty(), album = source?.album.orEmpty(), sourceFileName = source?.sourceFileName.orEmpty(), discNumber = source?.discNumber, trackNumber = source?.trackNumber, reactionKey = trackReactionKey(occurrence.mediaId), sourceBindingId = source?.sourceBindingId, playbackSource = source?.playbackSource, audiobook = source?.audiobook == true, automaticAudiobook = source?.automaticAudiobook == true, aiReactionEligible = source?.aiReactionEligible == true, albumGroupId = source?.albumGroupId, tocMarkersMs = source?.tocMarkersMs.orEmpty(), playlistId = playlist.playlistId, playlistRevisionId = playlist.revisionId, playlistOccurrenceId = occurrence.occurrenceId)
            },
        )
        // A music playlist is playable when at least one occurrence is available. A bookmark list
        // is never playable as a whole row.
        BrowserItem(id = playlistItemId(playlist.playlistId), label = displayName, kind = BrowserKind.PLAYLIST, icon = "playlist", playable = playlist.kind != PlaylistKind.BOOK && playlist.occurrences.any { isAvailable(it.mediaId) }, bookmarks = playlist.kind == PlaylistKind.BOOK, children = children, playlistId = playlist.playlistId, playlistRevisionId = playlist.revisionId)
    }
    // The category label follows the content mode, and the category is disabled when no playlist
    // of that kind exists. prepare runs after the browse-name policy has been applied, and only
    // when the children are a BrowserRows.
    return libraryRoot.copy(children = libraryRoot.children.map { root ->
        if (root.id == HierarchyRoot.PLAYLISTS.categoryId) root.copy(label = if (contentMode == ContentMode.AUDIOBOOK) "Bookmarks" else "Playlists", enabled = playlistRows.isNotEmpty(), children = playlistRows)
            .withBrowseNamePolicy(ignoreLeadingArticles)
            .also { (it.children as? BrowserRows)?.prepare() }
        else root
    })
}

/**
 * Every accessor reads the source element again on each call, so rows and keys are produced per
 * index on request rather than stored here.
 */
private fun <T> lazyDisplayRows(
    source: List<T>,
    idOf: (T) -> String,
    mediaIdOf: (T) -> MediaId?,
    availableMedia: (MediaId) -> Boolean,
    keyOf: (T) -> BrowserRowKey,
    rowOf: (T) -> BrowserItem,
): List<BrowserItem> = object : BrowserRows() {
    override val size: Int get() = source.size
    override fun rowId(index: Int): String = idOf(source[index])
    override fun mediaId(index: Int): MediaId? = mediaIdOf(source[index])
    // A row with a null media id is never playable; otherwise availableMedia decides.
    override fun playable(index: Int): Boolean = mediaIdOf(source[index])?.let(availableMedia) == true
    override fun key(index: Int): BrowserRowKey = keyOf(source[index])
    override fun get(index: Int): BrowserItem = rowOf(source[index])
}

/**
 * Negative positions clamp to zero and fractions of a second are dropped. For example, 65_000_000
 * gives "1:05" and 3_725_000_000 gives "1:02:05". Hours are not wrapped at 24.
 */
internal fun formatBookmarkTime(positionUs: Long): String {
    val totalSeconds = positionUs.coerceAtLeast(0L) / 1_000_000L
    val seconds = totalSeconds % 60L
    val minutes = totalSeconds / 60L % 60L
    val hours = totalSeconds / 3_600L
    return if (hours == 0L) "$minutes:${seconds.toString().padStart(2, '0')}"
    else "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
}

/**
 * Ids are written as unsigned hex, so a negative id has no minus sign. For example, playlist 10
 * with mark 255 gives "playlist:a:mark:ff".
 */
internal fun bookmarkItemId(playlistId: Long, markId: Long): String = "${playlistItemId(playlistId)}:mark:${markId.toULong().toString(16)}"

/**
 * "New Playlist" with a null id always comes first. Bookmark lists are excluded. If there is no
 * playlists category, only the "New Playlist" entry is returned.
 */
internal fun playlistSelectorItems(root: BrowserItem): List<PlaylistSelectorUiItem> =
    listOf(PlaylistSelectorUiItem(null, "New Playlist")) + root.children.firstOrNull { it.id == HierarchyRoot.PLAYLISTS.categoryId }?.children.orEmpty()
        .filterNot(BrowserItem::bookmarks)
        .mapNotNull { child -> child.playlistId?.let { PlaylistSelectorUiItem(it, child.label) } }

/**
 * The branch order matters: playlist rows are matched before mark or occurrence rows. Bookmark
 * lists get no RENAME, and plain library tracks get no REMOVE_FROM_PLAYLIST.
 */
internal fun rowActionKinds(item: BrowserItem): List<RowActionKind> = when {
    item.kind == BrowserKind.PLAYLIST && item.bookmarks -> listOf(RowActionKind.PLAY, RowActionKind.DELETE)
    item.kind == BrowserKind.PLAYLIST -> listOf(RowActionKind.PLAY, RowActionKind.RENAME, RowActionKind.DELETE)
    item.bookmarkMarkId != null -> listOf(RowActionKind.PLAY, RowActionKind.REMOVE_BOOKMARK)
    item.playlistOccurrenceId != null -> listOf(RowActionKind.PLAY, RowActionKind.ADD_TO_PLAYLIST, RowActionKind.REMOVE_FROM_PLAYLIST)
    else -> listOf(RowActionKind.PLAY, RowActionKind.ADD_TO_PLAYLIST)
}

/**
 * Same unsigned-hex form as the other ids; for example, playlist 26 gives "playlist:1a".
 */
internal fun playlistItemId(playlistId: Long): String = "playlist:${playlistId.toULong().toString(16)}"

internal fun playlistOccurrenceItemId(playlistId: Long, occurrenceId: Long): String =
    "${playlistItemId(playlistId)}:occurrence:${occurrenceId.toULong().toString(16)}"

/**
 * Call this only after the committed playlist is in projectedRoot; otherwise the lookup below
 * fails.
 */
internal fun openCommittedPlaylist(state: PlayerUiState, projectedRoot: BrowserItem, playlistId: Long, status: String, steps: List<AzGroup> = emptyList()): PlayerUiState {
    val playlistItemId = playlistItemId(playlistId)
    // A missing playlists category or a missing row both end in error, which throws
    // IllegalStateException.
    val playlist = projectedRoot.children.firstOrNull { it.id == HierarchyRoot.PLAYLISTS.categoryId }?.children?.rowById(playlistItemId)
        ?: error("Committed playlist $playlistId is missing from projection")
    // The path runs from the playlists category down to the playlist row;
    // restoreHierarchyContainer uses it as the container to open.
    val parentPath = listOf(HierarchyRoot.PLAYLISTS.categoryId, playlistItemId)
    // Focus goes to the first child row, or to null when the playlist is empty.
    val openedState = restoreHierarchyContainer(state, parentPath, steps, focus = playlist.children.firstOrNull()?.id)
    // Show the projected tree under the playlists root, focused on the playlist's first row; the
    // committed mutation ends, with its source and name dialog.
    return openedState.copy(root = projectedRoot, hierarchyRoot = HierarchyRoot.PLAYLISTS, focusedItemId = playlist.children.firstOrNull()?.id, playlistSourceItemId = null, playlistNameRequest = null, playlistNameDraft = "", playlistMutationInProgress = false, playlistMutationError = null, status = status)
}
