/*
 * Keeps one PlayerStateStore per process, tied to the absolute path of the active application-data
 * root, and reopens it when that path changes. open reuses the cached store while the root is the
 * same; otherwise it closes the old store and opens a new one. resetToInternal asks the
 * configuration provider to reset storage and records the expected selection in resetPending, so
 * that a failed call or a later open can check whether the reset already took effect. All shared
 * state is read and changed under the object's monitor.
 */
package link.roadio.riff.player.storage

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import link.roadio.riff.player.playback.RiffPlaybackService
import link.roadio.riff.shared.config.ConfigurationProviderClient
import link.roadio.riff.storage.root.ApplicationDataLocation
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage

internal object PlayerProcessStore {
  private var store: PlayerStateStore? = null
  private var rootIdentity: String? = null
  /**
   * Set before the provider call; cleared when the provider rejects, when discardReset runs, or
   * when open finds the selection is not HU.
   */
  private var resetPending: ApplicationDataSelection? = null

  @Synchronized
  fun open(context: Context, bookmarkMinSpacingSeconds: Long): PlayerStateStore? {
    val appContext = context.applicationContext
    val storage = ApplicationDataStorage(appContext)
    val root = storage.activeRootOrNull() ?: return null
    // With a reset pending and the selection now HU, open requires the local cleanup (playback
    // stopped, store dropped, indexer killed) before reopening; if recovery returns false, check
    // throws IllegalStateException.
    resetPending?.let { expected ->
      if (storage.selection().location == ApplicationDataLocation.HU) {
        check(recoverConfirmedReset(appContext, expected))
      } else {
        resetPending = null
      }
    }
    val identity = root.absolutePath
    // The cached store is reused only for the identical root path; a different path closes the old
    // store before a new one is opened.
    if (identity == rootIdentity) store?.let { return it }
    closeForRootChange()
    // An open failure becomes null, and rootIdentity stays null, so the next call tries again.
    store = runCatching { PlayerStateStore.open(appContext, bookmarkMinSpacingSeconds) }.getOrNull()
    rootIdentity = store?.let { identity }
    return store
  }

  @Synchronized
  fun current(): PlayerStateStore? = store

  fun resetToInternal(
    context: Context,
    expected: ApplicationDataSelection,
  ): Boolean = synchronized(this) {
    // Recorded first, so the pending selection survives if the call throws past this method.
    resetPending = expected
    val accepted = try {
      checkNotNull(
        ConfigurationProviderClient.call(
          resolver = context.contentResolver,
          uri = Uri.parse("content://${context.packageName}.configuration"),
          method = "reset-internal",
          extras = Bundle().apply {
            putString("location", expected.location.name)
            putString("volume", expected.portableVolumeId)
          },
        ),
      )
    } catch (error: Exception) {
      // A failed call still counts as success when the storage state shows the reset already
      // happened.
      if (recoverConfirmedReset(context, expected)) return@resetToInternal true
      throw error
    }
    if (!accepted.getBoolean("accepted")) {
      resetPending = null
      return@resetToInternal false
    }
    val ownerPid = accepted.getInt("ownerPid")
    // The owner must be a real process other than this one, because discardReset kills it.
    check(ownerPid > 0 && ownerPid != Process.myPid())
    discardReset(context, ownerPid)
    // The discard runs before this check, so an incomplete initialization still leaves no open
    // store, and the caller gets an exception asking for a retry.
    check(accepted.getBoolean("completed")) { "Fresh Internal storage initialization needs retry" }
    true
  }

  internal fun recoverConfirmedReset(
    context: Context,
    expected: ApplicationDataSelection,
  ): Boolean = synchronized(this) {
    val storage = ApplicationDataStorage(context)
    // Recovery applies only when the expected location was not HU and storage, after
    // prepareForStartup, now reports HU.
    if (expected.location == ApplicationDataLocation.HU ||
      !storage.prepareForStartup() ||
      storage.selection().location != ApplicationDataLocation.HU
    ) {
      return@recoverConfirmedReset false
    }
    // No owner pid is known here, so only indexer processes are killed.
    discardReset(context, null)
    true
  }

  // Stops playback, drops the open store and kills the indexer process(es) plus the known owner.
  private fun discardReset(context: Context, knownOwner: Int?) {
    context.stopService(Intent(context, RiffPlaybackService::class.java))
    store?.discardForConfirmedReset()
    store = null
    rootIdentity = null
    resetPending = null
    // Only this app's own processes with that exact name are matched, and this process is never
    // killed.
    val processName = "${context.packageName}:indexer"
    val active = context.getSystemService(ActivityManager::class.java)
      ?.runningAppProcesses
      .orEmpty()
      .filter { it.uid == Process.myUid() && it.processName == processName }
      .map { it.pid }
    (active + listOfNotNull(knownOwner))
      .distinct()
      .filter { it > 0 && it != Process.myPid() }
      .forEach { pid -> Process.killProcess(pid) }
  }

  /**
   * Also called by open before every reopen, so the old store is closed before a new one is made.
   */
  @Synchronized
  fun closeForRootChange() {
    store?.close()
    store = null
    rootIdentity = null
  }
}
