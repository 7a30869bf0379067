/*
 * Saves player settings and moves application data between storage roots, then folds each outcome
 * into the UI state through updateState. A settings save does its store work inside runCatching,
 * then in one updateState step drops results whose store is no longer current, clears the
 * in-progress flag, and applies either the saved settings alone or a newly selected profile's
 * library projection. A storage move runs on the worker executor in a fixed order: stop playback,
 * close the store, stop the indexer, move the data, restart the indexer on the new root, reopen
 * the store and rebase settings. The identity of playerStateStore is the shared marker that both
 * paths use to tell whether their session is still current.
 */
package link.roadio.riff.ui

import android.content.Context
import java.util.concurrent.ExecutorService
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.core.settings.PlayerSettingsSnapshot
import link.roadio.riff.player.core.settings.SettingsAccess
import link.roadio.riff.player.library.CuetreeBrowserTree
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.player.storage.PlayerSafGrantStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage

class RiffPlayerUiController : PlayerUiController, AutoCloseable {
  /**
   * Volatile because worker code reads it; a settings save fails its session check once this is
   * true.
   */
  @Volatile
  private var azClosed = false
  /**
   * Increased by one each time a profile selection is committed.
   */
  private var commandEpoch = 0L
  /**
   * Cleared to null once a profile selection is committed.
   */
  private var draftProfileId: Int? = null
  /**
   * Reset to false inside updateState when a save finishes against the current store, whether it
   * succeeded or failed.
   */
  private var settingsSaveInProgress = false

  private val context: Context
  private val workers: ExecutorService
  private val dataStorage: ApplicationDataStorage
  private val bookmarkMinSpacingSeconds: Long
  private val safGrantStore: PlayerSafGrantStore

  /**
   * Volatile because a worker sets it to true after a move; settings saves also check it.
   */
  @Volatile
  private var selectedStorageAvailable: Boolean
  /**
   * Null while a data move runs, between closing the process store and reopening it; saves compare
   * it by identity to spot a changed session.
   */
  private var playerStateStore: PlayerStateStore?
  private var activeProfileId: Int
  private var activeQueue: PlaybackQueueSnapshot?
  private var settingsController: PlayerSettingsController

  @Volatile
  private var libraryProjection: PlayerLibraryProjection
  private var libraryRoot: BrowserItem
  private var libraryClient: PlayerCuetreeClient
  private var state: PlayerUiState
  private val playbackConnection: PlayerPlaybackConnection
  private var libraryClientEnabled: Boolean


  /**
   * Runs in one of two modes. If cancelPlayback is true, it only persists the draft settings and
   * keeps the current projection. If it is false, it commits a profile selection and reloads that
   * profile's library data. The store passed as ignored carries all the work, and its identity
   * decides whether the result still applies.
   */
  private fun startSettingsSave(
    controller: RiffPlayerUiController,
    cancelPlayback: Boolean,
    ignored: PlayerStateStore,
    profileId: Int,
    draft: PlayerSettings,
    previousSettings: PlayerSettingsSnapshot,
    fallbackProjection: PlayerLibraryProjection,
    beforeProjection: PlayerUiState,
    fallbackRoot: BrowserItem,
    contentModes: List<BrowserItem>?,
  ) {

      // Any failed check or store error becomes a Failure, which is reported later as a status
      // message instead of being thrown.
      val save: Result<Pair<PlayerLibraryProjection, PlayerUiState>> =

          runCatching {
              // Outgoing playback is flushed only before a profile switch; if the flush fails, the
              // save stops before anything is written.
              if (!cancelPlayback && !PlayerPlaybackBridge.flushForContextChange()) {
                  throw IllegalStateException("Unable to save outgoing playback")
              }
              // Fails if the controller closed or a data move swapped or nulled the store after
              // this save began.
              check(!controller.azClosed && controller.playerStateStore === ignored) { "Settings session ended" }
              check(controller.settingsAccessPolicy().access == SettingsAccess.ALLOWED) {
                  "Settings are unavailable"
              }
              // Checks both the cached flag and the live root, so a root lost since the last
              // update still blocks the save.
              check(controller.selectedStorageAvailable && controller.dataStorage.selectedRootAvailable()) {
                  "Selected external storage is unavailable"
              }
              // On the settings-only path, the existing projection and pre-save state pass through
              // unchanged.
              if (cancelPlayback) {
                  controller.persistMoreSettings(ignored, profileId, draft, previousSettings.committed)
                  fallbackProjection to beforeProjection
              } else {
                  ignored.commitProfileSelection(profileId, draft)
                  // Waits for the write to finish so that the loads below read the newly committed
                  // profile.
                  ignored.awaitSaved()
                  val nextProjection =
                      PlayerLibraryProjection(
                          ignored.loadContentMode(profileId),
                          ignored.loadAudiobookOverrides(profileId).toMap(),
                      )
                  // Keeps the already-built tree when the projection is unchanged; otherwise it
                  // starts from an empty root in the new content mode.
                  val nextRoot =
                      if (nextProjection == fallbackProjection) {
                          fallbackRoot
                      } else {
                          CuetreeBrowserTree.emptyRoot(nextProjection.contentMode)
                      }
                  val nextUiRoot =
                      projectPlaylists(
                          nextRoot,
                          ignored.listPlaylists(profileId),
                          contentModes,
                          nextRoot.ignoreLeadingArticles,
                          nextProjection.contentMode.toUi(),
                      )
                  nextProjection to
                      beforeProjection.copy(
                          root = nextUiRoot,
                          reactions = ignored.loadReactions(profileId).mapValues { (_, reaction) -> reaction.toUi() },
                          audiobookSpeed = ignored.loadAudiobookSpeed(profileId),
                          aiSelection = ignored.loadAiSelection(profileId).toUi(),
                      )
              }
          }

      // Runs even after a failure, so the in-progress flag is always cleared for the current
      // store.
      controller.updateState { current ->
          if (controller.playerStateStore !== ignored) {
              // A result from a replaced store is dropped so it cannot overwrite the newer
              // session's state.
              return@updateState current
          }
          controller.settingsSaveInProgress = false
          val saveFinished = current.copy(settingsSaveInProgress = false)
          save.fold(
              onSuccess = { (projection, projectedState) ->
                  val committed = controller.settingsController.completePersistedSave(draft, cancelPlayback)
                  if (!cancelPlayback) {
                      // Profile-level fields change only on the profile path, because the
                      // settings-only path keeps the same profile and library.
                      controller.commandEpoch += 1
                      controller.activeProfileId = profileId
                      controller.draftProfileId = null
                      controller.libraryProjection = projection
                      controller.libraryRoot = projectedState.root
                  }
                  if (
                      cancelPlayback &&
                      (draft.replayGainMode != previousSettings.committed.replayGainMode ||
                          draft.replayGainTarget != previousSettings.committed.replayGainTarget)
                  ) {
                      // Replay gain goes to playback only on the settings-only path, and only when
                      // the mode or target actually changed.
                      controller.playbackConnection.setReplayGainSettings(
                          draft.replayGainMode,
                          draft.replayGainTarget,
                      )
                  }
                  val targetScreen =
                      if (
                          cancelPlayback &&
                          committed.draft != null &&
                          controller.settingsAccessPolicy().access == SettingsAccess.ALLOWED
                      ) {
                          // Stays on settings only if a draft is still pending and settings remain
                          // allowed; otherwise it returns to the main screen.
                          PlayerScreen.SETTINGS
                      } else {
                          PlayerScreen.MAIN
                      }
                  val committedState =
                      if (cancelPlayback) {
                          saveFinished
                      } else {
                          // Copies the reloaded root, reactions, content mode, overrides, speed
                          // and AI selection into the state.
                          saveFinished.copy(
                              root = projectedState.root,
                              reactions = projectedState.reactions,
                              contentMode = projection.contentMode.toUi(),
                              audiobookOverrides =
                                  projection.audiobookOverrides.mapValues { (_, contract) -> contract.toUi() },
                              audiobookSpeed = projectedState.audiobookSpeed,
                              aiSelection = projectedState.aiSelection,
                          )
                      }
                  val rebuildStatus = controller.submitRebuild(previousSettings.pendingRebuild)
                  val nextState =
                      controller
                          .applySettings(
                              committedState,
                              committed,
                              targetScreen,
                          ).copy(
                              selectedIndex = 0,
                              settingsSelectedIndex = 0,
                              moreSettingsSelectedIndex = 0,
                              status = rebuildStatus ?: if (cancelPlayback) "More settings saved" else "Settings saved",
                          )
                  if (!cancelPlayback) {
                      // When the library client does not accept the projection directly, the
                      // playlist root is applied and a full reload is requested.
                      if (!controller.libraryClient.activateProjection(projection)) {
                          controller.updatePlaylistProjection(
                              projectedState.root,
                          ) { latest, projectedRoot -> latest.copy(root = projectedRoot) }
                          controller.libraryClient.requestReload()
                      }
                      // Playback re-reads library classification after any profile switch.
                      controller.playbackConnection.refreshLibraryClassification()
                  }
                  nextState
              },
              onFailure = { throwable ->
                  saveFinished.copy(status = "Settings save failed: ${throwable.message ?: throwable.javaClass.simpleName}")
              },
          )
      }
  }

  /**
   * Writes the draft for the profile and blocks until it is stored, so the caller's checks and
   * state update come after a durable save.
   */
  private fun persistMoreSettings(
    store: PlayerStateStore,
    profileId: Int,
    draft: PlayerSettings,
    previousCommitted: PlayerSettings,
  ) {
    store.saveSettings(draft, profileId)
    store.awaitSaved()
  }
  /**
   * Every step runs on the workers executor, and each check aborts the move at that point.
   * activeLibraryMigration records whether the indexer is stopped and must be pointed back at the
   * old root on failure.
   */
  private fun migrateStorage(selection: ApplicationDataSelection) {
    workers.execute {
      var activeLibraryMigration = false
      try {
        // Playback must stop before any data moves; if it does not, the move aborts while
        // everything is still untouched.
        check(playbackConnection.quiesceForStorageChange()) {
          "Player playback did not stop before the data move"
        }
        check(settingsAccessPolicy().access == SettingsAccess.ALLOWED) {
          "Settings became unavailable before storage commit"
        }
        // The store is closed before the move, and nulling the field makes any concurrent settings
        // save fail its session check.
        PlayerProcessStore.closeForRootChange()
        playerStateStore = null
        activeLibraryMigration = libraryClient.quiesceForStorageMigration()
        // Settings access is checked again below because it may have changed while the indexer was
        // stopping.
        check(activeLibraryMigration) { "Indexer did not stop before the data move" }
        check(settingsAccessPolicy().access == SettingsAccess.ALLOWED) {
          "Settings became unavailable before storage commit"
        }
        // The move must produce a directory; otherwise the catch block restores the indexer.
        val layout = dataStorage.migrateTo(selection)
        check(layout.isDirectory) { "Check failed." }
        // The new root counts as available only if a persisted read grant exists.
        check(
          libraryClient.activateStorageRootAfterMigration(
            location = selection.location.name,
            portableVolumeId = selection.portableVolumeId,
            selectedRootAvailable = safGrantStore.hasPersistedReadGrant(),
          ),
        ) {
          "Indexer did not activate the moved data"
        }
        // The indexer now serves the moved data, so a later failure must not point it back.
        activeLibraryMigration = false
        // The store reopens at the moved location; requireNotNull aborts into recovery if it could
        // not be opened.
        val store = PlayerProcessStore.open(context, bookmarkMinSpacingSeconds)
        playerStateStore = store
        requireNotNull(store)
        // Settings are rebased onto the new data location before the UI is rebuilt.
        val committed = settingsController.execute(
          PlayerSettingsCommand.RebaseDataLocation(selection.location.toPlayer()),
        )
        reloadAudiobookPreferences(store)
        activeQueue = playerStateStore?.loadActiveQueue()
        // Marked available only after the store, preferences and queue have loaded from the new
        // root.
        selectedStorageAvailable = true
        if (libraryClientEnabled) libraryClient.requestReload()
        playbackConnection.activateReadyQueue()
        // The library tree is reset to an empty root and refilled by the reload requested above.
        updateState { current ->
          libraryRoot = CuetreeBrowserTree.emptyRoot(libraryProjection.contentMode)
          applySettings(
            current,
            committed,
            PlayerScreen.SETTINGS_MORE,
          ).copy(
            root = projectPlaylistRoot(),
            availableDataStorages = availableDataStorageItems(),
            selectedDataStorageId = dataStorageId(selection),
            selectedDataStorageDisplayName = dataStorage.displayName(selection),
            reactions = store.loadReactions().mapValues { (_, reaction) -> reaction.toUi() },
            contentMode = libraryProjection.contentMode.toUi(),
            audiobookOverrides =
              libraryProjection.audiobookOverrides.mapValues { (_, contract) -> contract.toUi() },
            audiobookSpeed = store.loadAudiobookSpeed(activeProfileId),
            aiSelection = store.loadAiSelection(activeProfileId).toUi(),
            selectedStorageAvailable = true,
            dataMoveInProgress = false,
            pendingDataStorageId = null,
            status = "Application data moved to ${dataStorage.displayName(selection)}",
          )
        }
      } catch (throwable: Throwable) {
        // When the indexer was stopped for the move, point it back at the current root first.
        val recovered =
          !activeLibraryMigration ||
            runCatching {
              // Restores the indexer to whatever root the storage reports as current now; if this
              // throws, recovered is false.
              val currentSelection = dataStorage.selection()
              libraryClient.activateStorageRootAfterMigration(
                location = currentSelection.location.name,
                portableVolumeId = currentSelection.portableVolumeId,
                selectedRootAvailable = false,
              )
            }.getOrDefault(false)
        // The store is reopened only if the indexer was never stopped or was restored; otherwise
        // it stays null.
        val store = if (recovered) openPlayerStateStoreOrNull() else null
        playerStateStore = store
        activeQueue = store?.loadActiveQueue()
        if (recovered && libraryClientEnabled) libraryClient.requestReload()
        // A failure always returns to the data storage screen and clears the move flag.
        updateState { current ->
          current.copy(
            screen = PlayerScreen.DATA_STORAGE,
            selectedStorageAvailable = dataStorage.selectedRootAvailable(),
            dataMoveInProgress = false,
            availableDataStorages = availableDataStorageItems(),
            selectedDataStorageId = dataStorageId(dataStorage.selection()),
            selectedDataStorageDisplayName = dataStorage.displayName(),
            status = "Data move failed: ${throwable.message ?: throwable.javaClass.simpleName}",
          )
        }
      }
    }
  }

  /**
   * Internal storage always comes first. Portable roots follow; if listing them throws, only the
   * internal entry is returned.
   */
  private fun availableDataStorageItems(): List<DataStorageUiItem> {
    val eligible = runCatching { dataStorage.eligiblePortableRoots() }.getOrDefault(emptyList())
    // Names are counted case-insensitively. For example, roots named "USB" and "usb" both count 2,
    // so each is shown with its volume id appended.
    val duplicateCounts = eligible.groupingBy { it.displayName.lowercase() }.eachCount()
    return listOf(DataStorageUiItem("internal", "Internal storage")) +
      eligible.map { root ->
        val count = duplicateCounts[root.displayName.lowercase()]
        val display =
          if (count != 1) {
            "${root.displayName} · ${root.volumeId}"
          } else {
            root.displayName
          }
        DataStorageUiItem(
          stableId = "portable:${root.volumeId}",
          displayName = display,
          portableVolumeId = root.volumeId,
        )
      }
  }

}
