/*
 * Screens the player UI can show, held in PlayerUiState.screen.
 */
package link.roadio.riff.ui

enum class PlayerScreen {
    PLAYBACK, MAIN, HIERARCHY, AZ_SEARCH, AI, AI_ACTIONS, SETTINGS, SETTINGS_MORE, SAF_GRANTS, DATA_STORAGE, ROW_ACTIONS, PLAYLIST_SELECTOR, CALIBRATION, SCREEN_DIAGONAL,
}
