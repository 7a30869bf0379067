/*
 * Keeps the player UI state and sends profile-scoped persistence work (reactions, audiobook speed,
 * content mode, audiobook overrides) to one background worker thread. Each operation captures the
 * current store and profile before queueing the work, calls the store on the worker, then posts
 * back to the main looper. There the result is dropped if the controller closed or the store or
 * profile changed; otherwise the state is updated and observers are notified. Failures become a
 * status message instead of being thrown.
 */
package link.roadio.riff.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.library.CuetreeBrowserTree
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.player.storage.StoredReaction
import link.roadio.riff.storage.root.ApplicationDataStorage

class RiffPlayerUiController(
    private val context: Context,
    storage: ApplicationStorage = RiffApplicationStorage(context),
) : PlayerUiController, AutoCloseable {
    /**
     * Volatile because both the worker thread and the main-thread callbacks read it.
     */
    @Volatile
    private var closed: Boolean = false
    private val main: Handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs profile writes one at a time, in the order they were queued, and as a
     * daemon it does not keep the process alive.
     */
    private val profileWorkers: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "riff-player-profile").apply { isDaemon = true }
    }
    private val dataStorage: ApplicationDataStorage = storage.dataStorage()
    /**
     * Read inside worker tasks as well as on the calling thread, hence volatile.
     */
    @Volatile
    private var selectedStorageAvailable: Boolean = true
    private var playerStateStore: PlayerStateStore? = null
    private var activeProfileId: Int = 0

    @Volatile
    private lateinit var libraryProjection: PlayerLibraryProjection
    private var libraryRoot: BrowserItem? = null
    private lateinit var navigation: PlayerNavigationState
    private lateinit var libraryClient: PlayerCuetreeClient

    override lateinit var state: PlayerUiState
        private set
    private lateinit var playbackConnection: PlayerPlaybackConnection

    private fun persistReactionUnavailable(it: PlayerUiState): PlayerUiState {
        return it.copy(status = "Player state is unavailable")
    }

    /**
     * Calls updateReaction on the calling thread and wraps the outcome in a Result, so a thrown
     * error becomes a status message through completeCommand instead of escaping.
     */
    private fun storeReaction(store: PlayerStateStore, key: String, reaction: Preference?, playedAt: Boolean, command: ProfileCommandContext<PlayerStateStore>) {
        try {
            Result.success(store.updateReaction(key, reaction?.toStored(), playedAt, command.profileId))
        } catch (error: Throwable) {
            Result.failure(error)
        }.onSuccess { result ->
            completeCommand(command) { current ->
                val reactions = current.reactions.toMutableMap()
                // An empty reaction is dropped instead of being kept as an entry.
                if (result == StoredReaction()) {
                    reactions.remove(key)
                } else {
                    reactions[key] = result.toUi()
                }
                current.copy(reactions = reactions)
            }
        }.onFailure { error ->
            completeCommand(command) { it.copy(status = error.asPlayerStateFailure()) }
        }
    }

    private fun changeAudiobookSpeed(reset: Boolean) {
        val current = state
        // Speed changes apply only to book playback that has a media id while storage is
        // available; otherwise the call returns with no status change.
        if (!current.nowPlaying.effectiveBook || current.nowPlaying.mediaId == null || !selectedStorageAvailable) return
        val store = playerStateStore
        if (store == null) {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        // Captured now so the worker changes the profile that was active when the request was
        // made.
        val profileId = activeProfileId
        profileWorkers.execute {
            val result = Result.runCatching {
                // Checked again on the worker because a close or store swap can happen between
                // queueing and running; a failed check becomes a failure rather than a write.
                check(!closed && playerStateStore === store) { "Speed session ended" }
                check(selectedStorageAvailable && dataStorage.selectedRootAvailable()) { "Selected external storage is unavailable" }
                // A reset writes NORMAL without reading; otherwise the stored speed is loaded and
                // advanced with next().
                val updated = if (reset) AudiobookSpeed.NORMAL else store.loadAudiobookSpeed(profileId).next()
                store.saveAudiobookSpeed(profileId, updated)
                updated
            }
            main.post {
                // Ignore results that arrive after the store or profile has changed.
                if (closed || playerStateStore !== store || activeProfileId != profileId) return@post
                result.onSuccess { speed ->
                    state = state.copy(audiobookSpeed = speed)
                    notifyObservers()
                    // Runs after the state update so that playback rereads parameters that already
                    // show the new speed.
                    PlayerPlaybackBridge.requestAudiobookParametersRefresh()
                }.onFailure { error ->
                    state = state.copy(status = "Speed update failed: ${error.message ?: error.javaClass.simpleName}")
                    notifyObservers()
                }
            }
        }
    }

    private fun persistContentMode() {
        val store = playerStateStore ?: run {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        val command = captureCommand(store)
        val profileId = command.profileId
        profileWorkers.execute {
            Result.runCatching {
                // Toggles the mode: a stored MUSIC becomes AUDIOBOOK, and any other value,
                // AUDIOBOOK included, becomes MUSIC.
                val next = if (store.loadContentMode(profileId) == StoredContentMode.MUSIC) StoredContentMode.AUDIOBOOK else StoredContentMode.MUSIC
                store.setContentMode(next, profileId)
                next
            }.onSuccess { mode ->
                main.post {
                    if (!commandIsCurrent(command)) return@post
                    libraryProjection = libraryProjection.copy(contentMode = mode)
                    // When the client does not take the new projection, the UI resets to an empty
                    // root for the new mode on the MAIN screen with no path or focus, and a reload
                    // is requested.
                    if (!libraryClient.activateProjection(libraryProjection)) {
                        libraryRoot = CuetreeBrowserTree.emptyRoot(mode)
                        state = state.copy(screen = PlayerScreen.MAIN, root = projectPlaylistRoot(), path = emptyList(), focusedItemId = null, contentMode = mode.toUi(), audiobookOverrides = libraryProjection.audiobookOverrides.mapValues { it.value.toUi() })
                        notifyObservers()
                        libraryClient.requestReload()
                    }
                    // Runs whether or not the projection was activated.
                    playbackConnection.refreshLibraryClassification()
                }
            }.onFailure { error -> completeCommand(command) { it.copy(status = error.asPlayerStateFailure()) } }
        }
    }

    /**
     * Returns false when there is no eligible album, folder or track or nothing would change;
     * returns true once a commit is queued or reported as unavailable.
     */
    private fun commitRowActionsAudiobookDraft(exitAction: PlayerUiAction): Boolean {
        val item = state.actionsItemId
            ?.let { findBrowserItem(state.root, it) }
            ?.takeIf { it.kind == BrowserKind.ALBUM || it.kind == BrowserKind.FOLDER || it.kind == BrowserKind.TRACK }
            ?: return false
        // A missing draft and a missing override both count as AUTO, so going from AUTO to AUTO is
        // a no-op unless member tracks need clearing.
        val desired = state.audiobookChoiceDraft ?: AudiobookChoice.AUTO
        val previous = state.audiobookOverrides[item.reactionKey] ?: AudiobookChoice.AUTO
        // Only albums clear the overrides of their member tracks.
        val memberKeys = if (item.kind == BrowserKind.ALBUM) {
            item.children.asSequence().filter { it.kind == BrowserKind.TRACK }.map(BrowserItem::reactionKey).toSet()
        } else {
            emptySet()
        }
        // An unchanged album choice still commits if any member track has its own override. For
        // example, an album on AUTO with one overridden track commits, which removes that track's
        // override.
        val cleansInherited = memberKeys.any { it in state.audiobookOverrides }
        if (desired == previous && !cleansInherited) return false
        val store = playerStateStore ?: run {
            state = state.copy(status = "Player state is unavailable")
            notifyObservers()
            return true
        }
        val command = captureCommand(store)
        // The new override map is built from this snapshot, not from whatever projection is
        // current when the worker finishes.
        val projection = libraryProjection
        val key = item.reactionKey
        // Set before the work is queued; both the success and failure paths clear it.
        state = state.copy(audiobookCommitPending = true)
        notifyObservers()
        profileWorkers.execute {
            Result.runCatching {
                // awaitSaved blocks the worker until the write is saved, so success is reported
                // only after that.
                store.commitAudiobookOverride(key, desired.toStored(), memberKeys, command.profileId).also { store.awaitSaved() }
            }.onSuccess {
                val overrides = projection.audiobookOverrides.toMutableMap()
                memberKeys.forEach(overrides::remove)
                // Stores the desired choice under the item's key, or removes the key when the
                // choice has no stored form.
                desired.toStored()?.let { overrides[key] = it } ?: overrides.remove(key)
                val odds = overrides.toMap()
                main.post {
                    if (!commandIsCurrent(command)) return@post
                    libraryProjection = projection.copy(audiobookOverrides = odds)
                    // The status shows the choice name lowercased with its first letter
                    // capitalized, so a choice named AUTO reads "Audiobook setting: Auto".
                    state = state.copy(audiobookOverrides = odds.mapValues { (_, choice) -> choice.toUi() }, audiobookCommitPending = false, status = "Audiobook setting: ${desired.name.lowercase().replaceFirstChar(Char::uppercase)}").also(navigation::rememberHierarchy)
                    notifyObservers()
                    libraryClient.requestReload()
                    playbackConnection.refreshLibraryClassification()
                    // The exit action is dispatched only after a successful, current commit; a
                    // failure leaves the caller where it was.
                    dispatch(exitAction)
                }
            }.onFailure { error -> completeCommand(command) { it.copy(audiobookCommitPending = false, status = error.asPlayerStateFailure()) } }
        }
        // Returns before the worker finishes; completion arrives later through the posted
        // callback.
        return true
    }

}
