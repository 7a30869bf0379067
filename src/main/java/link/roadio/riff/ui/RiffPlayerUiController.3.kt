/*
 * Keeps the one current PlayerUiState and sends every PlayerUiAction through a fixed series of
 * guards: an open SAF warning, a settings save, a playlist write, settings access, the AZ overlay,
 * storage migration, a SAF grant commit, AI data readiness and storage availability. An action
 * that passes goes to its own handler or to reduce, and every observer then receives the new
 * state. The motion restriction decides both settings access and whether bookmarking is allowed.
 * applyMotionRestriction recomputes these flags and leaves the settings draft screens once access
 * is lost. The order of the guards matters, because an early return skips every later step.
 */
package link.roadio.riff.ui

import android.os.Handler
import java.util.concurrent.CopyOnWriteArrayList
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.settings.ApplicationMode
import link.roadio.riff.player.core.settings.BookmarkActionPolicy
import link.roadio.riff.player.core.settings.MotionRestriction
import link.roadio.riff.player.core.settings.PlayerDimBacklightMode
import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.core.settings.RestrictionSource
import link.roadio.riff.player.core.settings.SettingsAccess
import link.roadio.riff.player.core.settings.SettingsAccessPolicy
import link.roadio.riff.player.core.settings.SettingsEntry
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.storage.root.ApplicationDataSelection

class RiffPlayerUiController private constructor(
    private var libraryClient: PlayerCuetreeClient,
    private val main: Handler,
    mode: ApplicationMode,
    private val uiConfig: UiConfig,
    private val initialSelection: ApplicationDataSelection,
    private val safGrantEditor: PlayerSafGrantEditor,
    private val playlistActions: PlayerPlaylistActions,
    initialState: PlayerUiState,
) : PlayerUiController, AutoCloseable {
    /**
     * lateinit, so a read before assignment throws; applyMotionRestriction only reads it while a
     * settings draft screen is shown and access has been lost.
     */
    private lateinit var settingsController: PlayerSettingsController
    /**
     * A copy-on-write list lets an observer remove itself through its AutoCloseable while
     * notification iterates, without a ConcurrentModificationException.
     */
    private val observers = CopyOnWriteArrayList<(PlayerUiState) -> Unit>()
    private var draftProfileId: Int? = null
    /**
     * While true, dispatch drops every action except AcknowledgeSafListingBug.
     */
    private var settingsSaveInProgress = false
    private val bookmarkMode = mode
    /**
     * On AAOS the motion state starts as UNKNOWN until a restriction arrives; on any other mode it
     * starts as NOT_RESTRICTED. Volatile makes a write from one thread visible to later reads on
     * another.
     */
    @Volatile private var bookmarkMotion = when {
        mode == ApplicationMode.AAOS -> MotionRestriction.UNKNOWN
        else -> MotionRestriction.NOT_RESTRICTED
    }
    /**
     * When false, actions that need storage are refused with an error instead of running.
     */
    @Volatile private var selectedStorageAvailable: Boolean = true
    /**
     * Rebuilt on every read from the current mode and motion, so it always reflects the latest
     * applyMotionRestriction.
     */
    private val bookmarkPolicy: BookmarkActionPolicy
        get() = BookmarkActionPolicy(bookmarkMode, bookmarkMotion)
    /**
     * Set only by a recovery hold; cleared when any known motion value arrives or when access is
     * still refused.
     */
    @Volatile private var settingsRecoveryAuthorized = false
    override var state: PlayerUiState = initialState
        private set
    private var activeProfileId = 0
    @Volatile private var aiRequestToken = 0L
    /**
     * When true, applyMotionRestriction still records the motion but pushes no state update.
     */
    @Volatile private var azClosed = false
    @Volatile private var pendingAiQueue: List<AiQueueCandidate>? = null
    /**
     * While non-null, dispatch ignores every action except the SAF warning acknowledgement.
     */
    private var playlistWriteProfile: Int? = null
    private val navigation = PlayerNavigationState()
    private var playerStateStore: PlayerStateStore? = null
    /**
     * Falls back to AUTO when there is no store or it has no saved settings for the initial
     * location.
     */
    private fun installationDimBacklight(): PlayerDimBacklightMode =
        playerStateStore?.loadSettings(initialSelection.location.toPlayer())?.dimBacklight
            ?: PlayerDimBacklightMode.AUTO
    /**
     * Computed on each read from the config flag and the mode, so it is never cached.
     */
    internal val systemBrightnessWorkaroundAllowed: Boolean
        get() = systemBrightnessWorkaroundEnabled(
            uiConfig.boolean_(
                "behavior.systemBrightnessWorkaroundEnabled",
            ),
            bookmarkMode,
        )
    /**
     * The restriction source is AAOS_UXR on AAOS and UNAVAILABLE elsewhere; the recovery flag lets
     * a recovery hold change the resulting access.
     */
    internal fun settingsAccessPolicy() = SettingsAccessPolicy(
        bookmarkMode,
        bookmarkMotion,
        when {
            bookmarkMode == ApplicationMode.AAOS -> RestrictionSource.AAOS_UXR
            else -> RestrictionSource.UNAVAILABLE
        },
        settingsRecoveryAuthorized,
    )
    fun canOpenSettingsDocumentTree(): Boolean =
        settingsAccessPolicy().access == SettingsAccess.ALLOWED

    // Reacts to a new motion restriction: leaves settings drafts that are no longer allowed
    // and refreshes the access flags shown in the UI.
    private fun applyMotionRestriction(motion: MotionRestriction) {
        bookmarkMotion = motion
        // A known motion value ends any earlier recovery authorization; UNKNOWN keeps it so that a
        // recovery entry survives.
        if (motion != MotionRestriction.UNKNOWN) {
            settingsRecoveryAuthorized = false
        }
        if (!azClosed) {
            updateState { old ->
                val access = settingsAccessPolicy().access
                val playlistMutationsAllowed = settingsAccessPolicy().playlistMutationsAllowed
                // For example, with SETTINGS shown and a new restriction that makes access
                // anything but ALLOWED, the draft is cancelled, the draft profile forgotten and
                // the screen returns to MAIN.
                val base = if (old.screen in SETTINGS_DRAFT_SCREENS && access != SettingsAccess.ALLOWED) {
                    // Cancel is sent only when a draft exists.
                    if (settingsController.snapshot().draft != null) {
                        settingsController.execute(PlayerSettingsCommand.Cancel)
                    }
                    settingsRecoveryAuthorized = false
                    draftProfileId = null
                    old.copy(screen = PlayerScreen.MAIN)
                } else {
                    old
                }
                // Playlist name and delete dialogs are dropped whenever mutations become
                // disallowed, even on screens other than settings.
                base.copy(
                    playlistNameRequest = if (playlistMutationsAllowed) old.playlistNameRequest else null,
                    pendingPlaylistDelete = if (playlistMutationsAllowed) old.pendingPlaylistDelete else null,
                    playlistMutationsAllowed = playlistMutationsAllowed,
                    settingsAccess = settingsAccessPolicy().access,
                    settingsEntry = settingsAccessPolicy().entry,
                    bookmarkAllowed = bookmarkPolicy.allowed,
                )
            }
        }
    }

    /**
     * The new observer gets the current state at once rather than waiting for the next change.
     */
    override fun observe(observer: (PlayerUiState) -> Unit): AutoCloseable {
        observers.add(observer)
        observer(state)
        return AutoCloseable { observers.remove(observer) }
    }

    override fun dispatch(action: PlayerUiAction) {
        // Handled before every guard, because the open warning itself blocks all other actions at
        // the next line.
        if (action == PlayerUiAction.AcknowledgeSafListingBug) {
            libraryClient.acknowledgeSafListingBug(); return
        }
        if (state.safListingBugWarning != null || settingsSaveInProgress || playlistWriteProfile != null) return
        if (action == PlayerUiAction.OpenSettings || action == PlayerUiAction.OpenSettingsLongPress ||
            action == PlayerUiAction.OpenSettingsRecovery
        ) {
            // The action must match the entry the policy currently requires: if the policy wants
            // RECOVERY_HOLD, a plain press is refused with a hint to hold, and any other mismatch
            // returns silently.
            val required = when (action) {
                PlayerUiAction.OpenSettings -> SettingsEntry.PRESS
                PlayerUiAction.OpenSettingsLongPress -> SettingsEntry.LONG_PRESS
                else -> SettingsEntry.RECOVERY_HOLD
            }
            if (state.screen != PlayerScreen.MAIN) return
            if (settingsAccessPolicy().entry != required) {
                if (action == PlayerUiAction.OpenSettings && settingsAccessPolicy().entry == SettingsEntry.RECOVERY_HOLD) {
                    updateState {
                        it.copy(errorMessage = "Motion input unavailable; hold Settings to open")
                    }
                }
                return
            }
            // The flag is set before the access check because the policy reads it; if access is
            // still not ALLOWED, the flag is revoked again.
            if (action == PlayerUiAction.OpenSettingsRecovery) settingsRecoveryAuthorized = true
            if (settingsAccessPolicy().access != SettingsAccess.ALLOWED) {
                settingsRecoveryAuthorized = false
                return
            }
            // The settings state is also recorded in the navigation hierarchy before observers are
            // told.
            state = openSettings(state).also(navigation::rememberHierarchy)
            notifyObservers()
            return
        }
        // Refused actions leave the state unchanged apart from the error message.
        if (requiresSettingsAccess(action) && settingsAccessPolicy().access != SettingsAccess.ALLOWED) {
            updateState {
                it.copy(
                    errorMessage =
                        "Settings are unavailable under the current restrictions",
                )
            }
            return
        }
        // Saves start only after the access check has passed.
        if (action == PlayerUiAction.SaveSettings || action == PlayerUiAction.SaveMoreSettings) {
            startSettingsSave(action == PlayerUiAction.SaveMoreSettings)
            return
        }
        // Requested for every action except IdleTimeout, and before the AZ overlay and later
        // guards, so even an action dropped later still triggers a checkpoint.
        if (action != PlayerUiAction.IdleTimeout) PlayerPlaybackBridge.requestCheckpoint()
        if (state.screen == PlayerScreen.AZ_SEARCH && !allowedDuringAzOverlay(action)) return
        // Leaving for main, timing out or closing AI actions bumps the token and drops any pending
        // AI queue.
        if (action == PlayerUiAction.OpenMain || action == PlayerUiAction.IdleTimeout || action == PlayerUiAction.CloseAiActions) {
            aiRequestToken++
            pendingAiQueue = null
        }
        // Closing a selector that was opened for the generated AI queue discards that queue.
        if (action == PlayerUiAction.ClosePlaylistSelector && state.playlistSourceItemId == "ai:generated") {
            pendingAiQueue = null
        }
        if (state.storageMigrationInProgress) return
        // While a SAF grant commit is running, idle timeouts and edits to the grant draft are
        // ignored.
        if (safGrantEditor.commitInProgress.get() && (action == PlayerUiAction.IdleTimeout || mutatesSafGrantDraft(action))) return
        if (!state.aiDataReady && requiresReadyAiData(action)) return
        // If a playlist dialog is open, the failure is reported through playlistActions; otherwise
        // it becomes the error message.
        if (!selectedStorageAvailable && requiresAvailableStorage(action)) {
            if (state.playlistNameRequest != null || state.pendingPlaylistDelete != null) {
                playlistActions.playlistMutationFailed(
                    IllegalArgumentException("Selected external storage is unavailable"),
                )
            } else {
                updateState {
                    it.copy(
                        errorMessage =
                            "Selected external storage is unavailable",
                    )
                }
            }
            return
        }
        // Playlist changes are refused when the policy forbids them or another mutation is still
        // running.
        if (isPlaylistMutation(action) && (!settingsAccessPolicy().playlistMutationsAllowed || state.playlistMutationInProgress)) {
            updateState { it.copy(errorMessage = "Playlist changes are unavailable right now") }; return
        }
        // Leaving row actions first commits the audiobook draft; a true result consumes the
        // action.
        if (state.screen == PlayerScreen.ROW_ACTIONS && leavesRowActions(action) &&
            commitRowActionsAudiobookDraft(action)
        ) return
        if (action == PlayerUiAction.AdvanceAudiobookSpeed || action == PlayerUiAction.ResetAudiobookSpeed) {
            changeAudiobookSpeed(action == PlayerUiAction.ResetAudiobookSpeed); return
        }
        if (action == PlayerUiAction.ToggleContentMode) {
            persistContentMode(); return
        }
        // Reduced without updating the navigation hierarchy.
        if (action is PlayerUiAction.SetAudiobookChoice) {
            state = reduce(state, action)
            notifyObservers()
            return
        }
        // Observers are notified and persistence is scheduled only when the AI selection really
        // changes; choosing the current size again does nothing.
        if (action is PlayerUiAction.SetAiSize || action is PlayerUiAction.ToggleAiPteBand || action is PlayerUiAction.SetAiPoint) {
            val updated = reduce(state, action)
            if (updated.aiSelection != state.aiSelection) {
                state = updated
                notifyObservers()
                scheduleAiSelectionPersistence(activeProfileId, updated.aiSelection)
            }
            return
        }
        // Both Play and navigating onto a TRACK row start a manual queue from that item.
        if (action is PlayerUiAction.Play) { persistManualQueue(action.itemId); return }
        if (action is PlayerUiAction.NavigateTo &&
            rowById(state.currentNode().children, action.itemId)?.kind == BrowserKind.TRACK
        ) { persistManualQueue(action.itemId); return }
        if (action == PlayerUiAction.CreateAiQueue) {
            persistAiQueue(); return
        }
        if (action == PlayerUiAction.OpenAiPlaylistSelector) {
            prepareAiPlaylistSelector(); return
        }
        // Only items found by reaction key and marked eligible take a reaction; others are ignored
        // silently.
        if (action is PlayerUiAction.SetReaction) {
            findByReactionKey(state.root, action.itemId)
                ?.takeIf(BrowserItem::aiReactionEligible)
                ?.let { persistReaction(action.itemId, action.preference, action.toggleBan) }
            return
        }
        if (action is PlayerUiAction.SetCurrentReaction) {
            // Requires a playing media id that is eligible for reactions; otherwise the action is
            // dropped.
            val media = state.nowPlaying.mediaId?.takeIf { state.nowPlaying.aiReactionEligible } ?: return
            persistReaction(trackReactionKey(media), action.preference, action.toggleBan); return
        }
        if (action is PlayerUiAction.AddToPlaylist) {
            playlistActions.addSourceToPlaylist(action.playlistId); return
        }
        if (action == PlayerUiAction.ConfirmPlaylistName) {
            playlistActions.confirmPlaylistName(); return
        }
        if (action == PlayerUiAction.ConfirmPlaylistDelete) {
            playlistActions.confirmPlaylistDelete(); return
        }
        if (action is PlayerUiAction.RemovePlaylistOccurrence) {
            playlistActions.removePlaylistOccurrence(action.playlistId, action.occurrenceId); return
        }
        if (action is PlayerUiAction.RemoveBookmark) {
            playlistActions.removeBookmark(action.playlistId, action.markId); return
        }
        if (action == PlayerUiAction.MarkBookmark) {
            markBookmark(); return
        }
        if (action == PlayerUiAction.Previous || action == PlayerUiAction.Next || action == PlayerUiAction.TogglePlayback ||
            action == PlayerUiAction.ToggleRepeat || action == PlayerUiAction.ToggleShuffle || action is PlayerUiAction.Seek
        ) { dispatchPlaybackAction(action); return }
        // A finished playback still requests no reduce step.
        if (action == PlayerUiAction.PlaybackFinished) return
        // Every remaining action goes through reduce, and the result is recorded in the navigation
        // hierarchy.
        val updatedState = reduce(state, action)
        state = updatedState.also(navigation::rememberHierarchy)
        notifyObservers()
    }

    companion object {
        /**
         * Screens that hold a settings draft; losing access while on one of them cancels the
         * draft.
         */
        private val SETTINGS_DRAFT_SCREENS: Set<PlayerScreen> =
            setOf(PlayerScreen.SETTINGS, PlayerScreen.LEAF_SETTINGS, PlayerScreen.SETTINGS_IMPORT_CONFIRMATION)
    }
}
