/*
 * Turns each PlayerUiAction into a new immutable PlayerUiState, mostly through copy calls. reduce
 * first asks settingsUiTransition whether the action is a settings change. If it is, the matching
 * command runs through the settings controller and the result is applied. Any other action falls
 * into one exhaustive when, which either delegates to the navigation state or the SAF grant
 * editor, edits fields directly, or returns the old state unchanged. Two mutable fields carry
 * state across calls: rowActionsReturn is saved when a row actions menu opens and read when it
 * closes, and draftProfileId is cleared on settings cancel. The lateinit collaborators must be
 * assigned before reduce is called.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerSettingsController

class RiffPlayerUiController() : PlayerUiController, AutoCloseable {

    private lateinit var state: PlayerUiState
    /**
     * Handles hierarchy browsing, paging of categories and every A–Z search step; reading it
     * before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var navigation: PlayerNavigationState
    /**
     * Receives the SAF grant selector actions: open, cancel, save, staging an added grant and
     * staging a confirmed removal.
     */
    private lateinit var safGrantEditor: PlayerSafGrantEditor
    /**
     * Every settings transition runs its command here, and CancelSettings sends
     * PlayerSettingsCommand.Cancel, so this must be assigned before the first reduce call.
     */
    private lateinit var settingsController: PlayerSettingsController

    /**
     * Snapshot taken each time OpenRowActions runs, with the opened row as the remembered focus;
     * CloseRowActions passes it to resumeHierarchyAfterMenu. It stays null until a menu has been
     * opened, and a later open replaces it.
     */
    private var rowActionsReturn: PlayerUiState? = null

    /**
     * Set back to null by CancelSettings before the settings controller cancels its draft.
     */
    private var draftProfileId: Int? = null

    // Maps each PlayerUiAction onto a new PlayerUiState; settings transitions are resolved first.
    private fun reduce(old: PlayerUiState, action: PlayerUiAction): PlayerUiState {
        // Settings transitions take precedence, so an action that settingsUiTransition maps never
        // reaches the when below.
        val transition = settingsUiTransition(action)
        if (transition != null) {
            val updated = applySettings(
                old,
                settingsController.execute(transition.command),
                transition.screen,
            )
            // A transition that asks for a reset moves back to page 0 and to the top of the
            // selector list, with no scroll offset.
            val positioned = if (transition.resetPosition) {
                updated.copy(page = 0, selectorFirstItemIndex = 0, selectorFirstItemScrollOffset = 0)
            } else {
                updated
            }
            val status = transition.status
            // A null status keeps whatever statusMessage applySettings produced; only a non-null
            // one replaces it.
            return if (status == null) {
                positioned
            } else {
                positioned.copy(statusMessage = status)
            }
        }
        return when (action) {
            PlayerUiAction.AcknowledgeSafListingBug -> old
            PlayerUiAction.IdleTimeout -> idleTransition(old)
            PlayerUiAction.PlaybackFinished -> playbackFinished(old)
            // Any A–Z search is cancelled first. The target screen is chosen from old.screen
            // rather than the cancelled state: PLAYBACK goes to MAIN, and any other screen, such
            // as SETTINGS, goes to PLAYBACK.
            PlayerUiAction.TogglePlaybackSurface -> {
                val base = navigation.cancelAzSearch(old)
                base.copy(
                    screen = if (old.screen == PlayerScreen.PLAYBACK) PlayerScreen.MAIN else PlayerScreen.PLAYBACK,
                )
            }
            PlayerUiAction.OpenMain -> openMain(navigation.cancelAzSearch(old))
            // These actions, like the other groups that return old below, leave the UI state
            // unchanged in this reducer.
            PlayerUiAction.ToggleContentMode, PlayerUiAction.AdvanceAudiobookSpeed,
            PlayerUiAction.ResetAudiobookSpeed -> old
            is PlayerUiAction.OpenCategory -> navigation.openCategory(old, action.categoryId)
            is PlayerUiAction.NavigateTo -> navigation.navigate(old, action.itemId)
            PlayerUiAction.NavigateParent -> navigation.navigateParent(old)
            is PlayerUiAction.SelectAzBreadcrumb -> navigation.navigateAzBreadcrumb(old, action)
            // OpenAzSearch acts as a toggle. Sent while AZ_SEARCH is already showing, it applies
            // the current search instead of opening a new one.
            PlayerUiAction.OpenAzSearch -> if (old.screen == PlayerScreen.AZ_SEARCH) applyAzSearch(old) else navigation.openAzSearch(old)
            PlayerUiAction.CancelAzSearch -> navigation.cancelAzSearch(old)
            PlayerUiAction.AzBackspace -> navigation.backspaceAzSearch(old)
            is PlayerUiAction.SelectAzGroup -> navigation.selectAzGroup(old, action.group)
            is PlayerUiAction.ReportHierarchyViewport -> navigation.reportHierarchyViewport(old, action)
            is PlayerUiAction.PreviousPage -> old.copy(
                page = (old.page - 1).coerceAtLeast(0),
                selectorPageSize = action.pageSize,
            )
            is PlayerUiAction.NextPage -> old.copy(page = old.page + 1, selectorPageSize = action.pageSize)
            is PlayerUiAction.RememberFocus -> old.copy(rememberedFocusId = action.itemId)
            is PlayerUiAction.RememberSelectorPosition -> old.copy(
                selectorFirstItemIndex = action.index.coerceAtLeast(0),
                selectorFirstItemScrollOffset = action.offset.coerceAtLeast(0),
                selectorPageSize = action.pageSize.coerceAtLeast(1),
                page = action.index.coerceAtLeast(0) / action.pageSize.coerceAtLeast(1),
            )
            is PlayerUiAction.Play, is PlayerUiAction.SetReaction, is PlayerUiAction.SetCurrentReaction -> old

            is PlayerUiAction.SetAudiobookChoice -> {
                // The draft choice changes only when the row actions menu is open, no audiobook
                // commit is running, and the acted-on row is an album, folder or track whose
                // reactionKey equals the action's objectKey. Any other case, such as a menu for a
                // different row, keeps the state as it is.
                val keepOpen = old.screen == PlayerScreen.ROW_ACTIONS &&
                    !old.audiobookCommitInProgress &&
                    findBrowserItem(old.root, old.actionsItemId.orEmpty())
                        ?.takeIf { it.kind == BrowserKind.ALBUM || it.kind == BrowserKind.FOLDER || it.kind == BrowserKind.TRACK }
                        ?.reactionKey == action.objectKey
                if (keepOpen) {
                    old.copy(audiobookDraftChoice = action.choice)
                } else {
                    old
                }
            }

            is PlayerUiAction.SetAiSize -> old.copy(aiSelection = selectSize(old.aiSelection, action.size))
            is PlayerUiAction.ToggleAiPteBand -> if (old.aiPteAvailable) {
                // When aiPteAvailable is false the band toggle is ignored and aiSelection stays as
                // it was.
                old.copy(aiSelection = togglePteBand(old.aiSelection, action.pteBand))
            } else {
                old
            }
            is PlayerUiAction.SetAiPoint -> old.copy(aiSelection = selectPoint(old.aiSelection, action.arousal, action.valence))
            PlayerUiAction.OpenAiActions -> old.copy(screen = PlayerScreen.AI_ACTIONS)
            // Leaving the AI actions screen also clears aiActionInProgress, so a later open starts
            // with no action marked as running.
            PlayerUiAction.CloseAiActions -> old.copy(screen = PlayerScreen.AI, aiActionInProgress = false)
            PlayerUiAction.CreateAiQueue,
            PlayerUiAction.OpenAiPlaylistSelector -> old

            is PlayerUiAction.OpenRowActions -> {
                // The row is null when the id is absent from the tree. The menu still opens, but
                // with no reaction key and a null audiobookDraftChoice.
                val row = findBrowserItem(old.root, action.itemId)
                // State restored when the row actions menu is closed.
                rowActionsReturn = old.copy(rememberedFocusId = action.itemId)
                // Only album, folder and track rows have a reaction key. The draft starts from the
                // stored override for that key, or from AUTO when there is none.
                val reactionKey = row?.takeIf { it.kind == BrowserKind.ALBUM || it.kind == BrowserKind.FOLDER || it.kind == BrowserKind.TRACK }?.reactionKey
                old.copy(
                    screen = PlayerScreen.ROW_ACTIONS,
                    rememberedFocusId = action.itemId,
                    longPressArmed = false,
                    actionsItemId = action.itemId,
                    playlistSourceItemId = null,
                    audiobookDraftChoice = reactionKey?.let { old.audiobookOverrides[it] ?: AudiobookChoice.AUTO },
                )
            }
            // Returns to the hierarchy using the snapshot saved by the last OpenRowActions, which
            // is null if no menu was opened first.
            PlayerUiAction.CloseRowActions -> resumeHierarchyAfterMenu(old, rowActionsReturn)

            is PlayerUiAction.OpenPlaylistSelector -> old.copy(
                screen = PlayerScreen.PLAYLIST_SELECTOR,
                page = 0,
                selectorFirstItemIndex = 0,
                selectorFirstItemScrollOffset = 0,
                playlistSourceItemId = action.sourceItemId,
                playlistChoices = musicPlaylistChoices(),
            )
            // The "ai:generated" source sends the user back to the AI screen, and every other
            // source goes back to ROW_ACTIONS. The playlist name request, draft and error are all
            // cleared, so reopening the selector starts clean.
            PlayerUiAction.ClosePlaylistSelector -> old.copy(
                screen = if (old.playlistSourceItemId == "ai:generated") PlayerScreen.AI else PlayerScreen.ROW_ACTIONS,
                page = 0,
                selectorFirstItemIndex = 0,
                selectorFirstItemScrollOffset = 0,
                playlistSourceItemId = null,
                playlistNameRequest = null,
                playlistNameDraft = "",
                playlistError = null,
            )
            is PlayerUiAction.AddToPlaylist -> old
            // A create request always starts from an empty name, while a rename request below is
            // seeded with the playlist's current label.
            PlayerUiAction.RequestNewPlaylist -> old.copy(
                playlistNameRequest = PlaylistNameUiRequest(PlaylistNameOperation.CREATE),
                playlistNameDraft = "",
                playlistError = null,
            )
            is PlayerUiAction.RequestPlaylistRename -> old.copy(
                playlistNameRequest = PlaylistNameUiRequest(
                    operation = PlaylistNameOperation.RENAME,
                    playlistId = action.playlistId,
                ),
                playlistNameDraft = findBrowserItem(old.root, playlistItemId(action.playlistId))?.label ?: "",
                playlistError = null,
            )
            is PlayerUiAction.UpdatePlaylistName -> old.copy(playlistNameDraft = action.value, playlistError = null)
            PlayerUiAction.ConfirmPlaylistName -> old
            PlayerUiAction.CancelPlaylistName -> old.copy(
                playlistNameRequest = null,
                playlistNameDraft = "",
                playlistError = null,
            )
            is PlayerUiAction.RequestPlaylistDelete -> findBrowserItem(old.root, playlistItemId(action.playlistId))
                ?.let {
                    // A delete request is only made when the playlist exists in the browser tree,
                    // and its title comes from that item's label; an unknown id leaves the state
                    // unchanged.
                    old.copy(
                        playlistDeleteRequest = PlaylistDeleteUiRequest(
                            playlistId = action.playlistId,
                            playlistTitle = it.label,
                        ),
                        playlistError = null,
                    )
                }
                ?: old
            PlayerUiAction.ConfirmPlaylistDelete -> old
            PlayerUiAction.CancelPlaylistDelete -> old.copy(playlistDeleteRequest = null, playlistError = null)
            is PlayerUiAction.RemovePlaylistOccurrence,
            is PlayerUiAction.RemoveBookmark,
            PlayerUiAction.MarkBookmark -> old
            PlayerUiAction.OpenSettings, PlayerUiAction.OpenSettingsLongPress, PlayerUiAction.OpenSettingsRecovery -> old
            PlayerUiAction.OpenSafGrantSelector -> safGrantEditor.openSafGrantSelector(old)
            PlayerUiAction.CancelSafGrantSelector -> safGrantEditor.cancelSafGrantSelector(old)
            PlayerUiAction.SaveSafGrantSelector -> safGrantEditor.saveSafGrantSelector(old)
            PlayerUiAction.OpenSafDocumentTree -> old
            is PlayerUiAction.SafGrantPicked -> safGrantEditor.stageSafGrantAddition(old, action.uri, action.grantFlags)
            // A failed picker only sets a status message; the staged grants are not touched.
            PlayerUiAction.SafGrantPickerFailed -> old.copy(statusMessage = "Media folder was not added")
            is PlayerUiAction.RequestSafGrantRemoval -> old.copy(
                safGrantRemovalRequest = old.safGrants.firstOrNull { it.id == action.grantId },
            )
            // The removal works on the grant that RequestSafGrantRemoval stored, which is null
            // when no grant matched the requested id.
            PlayerUiAction.ConfirmSafGrantRemoval -> safGrantEditor.stageSafGrantRemoval(old)
            PlayerUiAction.CancelSafGrantRemoval -> old.copy(safGrantRemovalRequest = null)
            PlayerUiAction.OpenDataStorageSelector -> openDataStorageSelector(old)
            PlayerUiAction.CancelDataStorageSelector -> cancelDataStorageSelector(old)
            is PlayerUiAction.SelectDataStorage -> selectDataStorage(old, action.storageId)
            PlayerUiAction.ConfirmDataStorageSelection -> confirmDataStorageSelection(old)
            is PlayerUiAction.SetDraftProfile -> setDraftProfile(old, action.profileId)
            PlayerUiAction.SaveSettings, PlayerUiAction.SaveMoreSettings -> old
            // Cancelling settings drops the draft profile, discards the controller's draft through
            // the Cancel command, and lands on MAIN.
            PlayerUiAction.CancelSettings -> {
                draftProfileId = null
                applySettings(old, settingsController.execute(PlayerSettingsCommand.Cancel), PlayerScreen.MAIN)
            }
            // The calibration and screen diagonal screens are both opened from, and cancelled back
            // to, SETTINGS_MORE.
            PlayerUiAction.OpenCalibration -> old.copy(screen = PlayerScreen.CALIBRATION)
            PlayerUiAction.CancelCalibration -> old.copy(screen = PlayerScreen.SETTINGS_MORE)
            PlayerUiAction.OpenScreenDiagonal -> old.copy(screen = PlayerScreen.SCREEN_DIAGONAL)
            PlayerUiAction.CancelScreenDiagonal -> old.copy(screen = PlayerScreen.SETTINGS_MORE)
            // These actions return the state unchanged in this reducer. Because the when is
            // exhaustive, any new PlayerUiAction must be added to some branch before it will
            // compile.
            PlayerUiAction.TogglePlayback, PlayerUiAction.Previous, PlayerUiAction.Next,
            PlayerUiAction.ToggleShuffle, PlayerUiAction.ToggleRepeat, is PlayerUiAction.Seek,
            PlayerUiAction.OpenMoreSettings, PlayerUiAction.CloseMoreSettings,
            is PlayerUiAction.SetDraftTheme, is PlayerUiAction.SetDraftDiagonal,
            is PlayerUiAction.SetDraftLongPress, is PlayerUiAction.SetDraftIgnoreLeadingArticles,
            is PlayerUiAction.SetDraftAutoSearch, is PlayerUiAction.SetDraftDimBacklight,
            is PlayerUiAction.SetDraftReplayGainMode, is PlayerUiAction.SetDraftReplayGainTarget,
            is PlayerUiAction.SetDraftRebuild,
            is PlayerUiAction.AcceptCalibration, is PlayerUiAction.AcceptScreenDiagonal -> old
        }
    }

}
