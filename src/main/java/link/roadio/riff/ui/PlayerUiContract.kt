/*
 * Pure helpers and constants that turn player UI state into labels, navigation targets, theme
 * flags, status text and settings lists, and that edit the AI selection immutably. Each function
 * returns a new value or a copy and touches no shared mutable state, so callers may use them in
 * any order.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.selection.AiPteBand

/**
 * In audiobook mode the artist, album and playlist roots get audiobook labels; every other root,
 * and every root in other modes, keeps the enum's own label.
 */
fun HierarchyRoot.labelFor(contentMode: ContentMode): String = when (this) {
    HierarchyRoot.ARTISTS -> if (contentMode == ContentMode.AUDIOBOOK) "Authors" else label
    HierarchyRoot.ALBUMS -> if (contentMode == ContentMode.AUDIOBOOK) "Titles" else label
    HierarchyRoot.PLAYLISTS -> if (contentMode == ContentMode.AUDIOBOOK) "Bookmarks" else label
    else -> label
}

/**
 * While playback is active an idle screen returns to the playback screen, otherwise to the main
 * screen.
 */
fun idleDestination(playbackActive: Boolean): PlayerScreen =
    if (playbackActive) PlayerScreen.PLAYBACK else PlayerScreen.MAIN

/**
 * SYSTEM follows the platform's night flag; DAY and NIGHT ignore it.
 */
fun ColorScheme.resolvedNight(systemNight: Boolean): Boolean =
    when (this) {
        ColorScheme.SYSTEM -> systemNight
        ColorScheme.DAY -> false
        ColorScheme.NIGHT -> true
    }

@JvmName("resolvedNightOf")
fun resolvedNight(scheme: ColorScheme, systemDark: Boolean): Boolean = scheme.resolvedNight(systemDark)

/**
 * Cycles SYSTEM to DAY to NIGHT and back to SYSTEM, so three calls return to the start.
 */
fun ColorScheme.next(): ColorScheme = when (this) {
    ColorScheme.SYSTEM -> ColorScheme.DAY
    ColorScheme.DAY -> ColorScheme.NIGHT
    ColorScheme.NIGHT -> ColorScheme.SYSTEM
}

/**
 * AI data is ready only when it is flagged available and a heatmap is present; this gates both the
 * selection point and the play action.
 */
val PlayerUiState.aiDataReady: Boolean
    get() = aiDataAvailable && aiHeatmap != null

/**
 * When the data isn't ready, the point is reported at the origin while size and bands are kept;
 * the state's own aiSelection is unchanged.
 */
fun PlayerUiState.effectiveAiSelection(): AiSelectionUiState =
    if (aiDataReady) aiSelection else aiSelection.copy(arousal = 0f, valence = 0f)

val PlayerUiState.aiPlayEnabled: Boolean
    get() = selectedStorageAvailable && aiDataReady

const val NEW_PLAYLIST_LABEL = "New Playlist"

const val AI_PLAYLIST_SOURCE_ITEM_ID = "ai:generated"

const val SAF_ADD_ITEM_ID = "saf:add"
const val INTERNAL_DATA_STORAGE_ID = "internal"
const val MEDIA_FOLDERS_HEADING = "Media folders…"

/**
 * The add entry is always first, so grants start at index 1; an empty grant list gives just the
 * add entry.
 */
fun safGrantSelectorItems(
    grants: List<SafGrantUiItem>,
): List<SafGrantUiItem> = buildList {
    add(SafGrantUiItem(id = SAF_ADD_ITEM_ID, label = "Add.."))
    addAll(grants)
}

/**
 * Only an explicit false asks for a grant; null behaves like true.
 */
fun requiresInitialSafGrantSelection(hasPersistedReadGrant: Boolean?): Boolean =
    hasPersistedReadGrant == false

/**
 * Checks run in priority order: unavailable storage, then indexer text, then loading, then an
 * unknown (null) count, then zero tracks; otherwise the line is empty.
 */
fun mainStatusLine(state: PlayerUiState): String = when {
    !state.selectedStorageAvailable -> "Selected application-data storage is unavailable"
    state.indexerStatus.isNotBlank() -> state.indexerStatus
    state.libraryLoading -> "Loading updated music library…"
    state.libraryPlayableTrackCount == null -> "Preparing music library…"
    state.libraryPlayableTrackCount == 0 -> "No playable tracks found in selected media folders"
    else -> ""
}

fun settingsItems(): List<SettingsItem> =
    listOf(
        SettingsItem.USER,
        SettingsItem.LONG_PRESS,
        SettingsItem.AUTO_SEARCH,
        SettingsItem.IGNORE_LEADING_ARTICLES,
        SettingsItem.THEME,
        SettingsItem.MORE,
    )

fun moreSettingsItems(): List<SettingsItem> =
    listOf(
        SettingsItem.MEDIA_FOLDERS,
        SettingsItem.DIAGONAL,
        SettingsItem.DATA_LOCATION,
        SettingsItem.DIM_BACKLIGHT,
        SettingsItem.REPLAY_GAIN,
        SettingsItem.REBUILD_DB,
    )

/**
 * Hierarchy-based screens fall back to MAIN when the path is no longer valid; the playlist
 * selector also stays when opened for the AI playlist. Other screens are kept.
 */
fun libraryReloadDestination(
    current: PlayerScreen,
    hierarchyPathValid: Boolean,
    aiPlaylistSelector: Boolean = false,
): PlayerScreen = when (current) {
    PlayerScreen.HIERARCHY, PlayerScreen.AZ_SEARCH, PlayerScreen.ROW_ACTIONS ->
        if (hierarchyPathValid) current else PlayerScreen.MAIN
    PlayerScreen.PLAYLIST_SELECTOR ->
        if (hierarchyPathValid || aiPlaylistSelector) current else PlayerScreen.MAIN
    else -> current
}

/**
 * Only 10, 20 and 50 are accepted; any other size, such as 30, returns the state unchanged.
 */
fun AiSelectionUiState.selectSize(size: Int): AiSelectionUiState = when (size) {
    10, 20, 50 -> copy(size = size)
    else -> this
}

/**
 * At most two bands: a selected band is removed, an unselected one is added only while fewer than
 * two are chosen, otherwise nothing changes.
 */
fun AiSelectionUiState.togglePteBand(value: AiPteBand): AiSelectionUiState = when {
    value in pteBands -> copy(pteBands = pteBands - value)
    pteBands.size < 2 -> copy(pteBands = pteBands + value)
    else -> this
}

/**
 * Matches togglePteBand: a band is clickable when PTE is available and it is either selected or a
 * slot is still free.
 */
fun AiSelectionUiState.isPteBandEnabled(value: AiPteBand, pteAvailable: Boolean): Boolean =
    pteAvailable && (value in pteBands || pteBands.size < 2)

/**
 * NaN or infinite input is ignored; finite values are clamped to [-1, 1], e.g. (1.5, -0.2) becomes
 * (1.0, -0.2).
 */
fun AiSelectionUiState.selectPoint(arousal: Float, valence: Float): AiSelectionUiState =
    if (arousal.isFinite() && valence.isFinite()) {
        copy(
            arousal = arousal.coerceIn(-1f, 1f),
            valence = valence.coerceIn(-1f, 1f),
        )
    } else this
