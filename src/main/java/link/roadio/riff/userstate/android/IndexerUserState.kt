/*
 * Runs all user-state work for the indexer process as tasks on one single-threaded scheduled
 * executor, so the lazily built Live state, the timer and the failure flag are only touched from
 * that thread. ensure admits a storage root and builds the snapshot store, coordinator and ingress
 * that every other path uses. open hands out read-only snapshot descriptors and can register a
 * writer. submit reads, hashes, decodes and validates a command, then applies all its writes
 * atomically and returns a string reply. Flushes go through publication, which checks the fence
 * and root ownership and reports failures to a listener, while schedule arms a timer for the
 * coordinator's next deadline.
 */
package link.roadio.riff.userstate.android

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import link.roadio.riff.shared.config.AndroidProjectConfiguration
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.userstate.ContentIds
import link.roadio.riff.userstate.UserSnapshotStore
import link.roadio.riff.userstate.UserStateCoordinator
import link.roadio.riff.userstate.UserStateIngress
import link.roadio.riff.userstate.UserStateValidation
import link.roadio.riff.userstate.model.UserStateCodec

object IndexerUserState {
  /**
   * Payload cap of 64 MiB, enforced chunk by chunk in submit's read loop.
   */
  private const val MAX_BYTES = 64 * 1024 * 1024
  private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  /**
   * Null until ensure builds it; resetting it to null makes the next ensure admit a root afresh.
   */
  private var live: Live? = null
  private var timer: ScheduledFuture<*>? = null
  /**
   * Last reported outcome; the listener is notified only when this flips.
   */
  private var publicationFailed = false
  @Volatile private var problemListener: ((Boolean) -> Unit)? = null

  /**
   * Invoked once per saved receipt with six strings: root, kind, slot, writer, sequence and
   * generation.
   */
  @Volatile var onSaved: ((List<String>) -> Unit)? = null

  /**
   * accepted is true when storage accepted the reset, even if it threw afterwards; completed is
   * false in that throwing case.
   */
  data class ResetResult(val accepted: Boolean, val completed: Boolean)

  fun observePublicationProblem(listener: ((Boolean) -> Unit)?): CompletableFuture<Unit> =
    task {
      problemListener = listener
      /**
       * Called at once with the current flag, so a failure recorded before registration is still
       * seen.
       */
      listener?.invoke(publicationFailed)
    }

  /**
   * Like the other blocking entry points, waits at most 35 seconds on the executor task; a timeout
   * or task exception is thrown from get.
   */
  fun open(
    context: Context,
    writer: Long? = null,
    confirmed: Map<Pair<Int, Int>, Long> = emptyMap(),
    expectedRoot: Long? = null,
  ): Bundle =
    task {
      val state = ensure(context)
      // Rejects a fenced root, or a caller expecting a root id other than the admitted one.
      check(!state.fenced && (expectedRoot == null || expectedRoot == state.rootId)) {
        "Closed user-state root admission"
      }
      // Confirmed sequences are only accepted together with an expected root.
      require(confirmed.isEmpty() || expectedRoot != null)
      if (writer != null) {
        publication(state) { state.coordinator.openWriter(writer) }
        // Headers keyed as kind to slot: (0,0) for the installation and (1,1) to (1,3) for the
        // three profile slots.
        val confirmedHeaders =
          mapOf(
            (0 to 0) to state.coordinator.installation().header,
            *(1..3)
              .map { scope -> (1 to scope) to state.coordinator.profile(scope).header }
              .toTypedArray(),
          )
        state.ingress.open(writer, confirmedHeaders, confirmed)
      }
      // Each current snapshot is opened read-only and stored under "kind:slot", beside the owner
      // pid and root id.
      val handles =
        state.store.openCurrent { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }
      Bundle().apply {
        putInt("ownerPid", android.os.Process.myPid())
        putLong("root", state.rootId)
        handles.forEach { (key, handle) -> putParcelable("${key.kind}:${key.slot}", handle) }
      }
    }[35, TimeUnit.SECONDS]

  fun submit(context: Context, fields: List<String>, payload: ParcelFileDescriptor): List<String> =
    task {
      payload.use {
        require(fields.size == 1)
        // Reads through a duplicated descriptor, so the stream closes its own copy while use
        // closes the original.
        val bytes =
          ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(it.fileDescriptor))
            .use { input ->
              val output = ByteArrayOutputStream()
              val chunk = ByteArray(8192)
              while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // Written as size <= MAX_BYTES - read so no sum can overflow; once 8192 full
                // 8192-byte chunks fill the cap, any further byte fails.
                require(read > 0 && output.size() <= MAX_BYTES - read)
                output.write(chunk, 0, read)
              }
              output.toByteArray()
            }
        val hash = nativeXxh3(bytes)
        // The payload must hash to the single field before it is decoded at all.
        require(hash == fields.single().toLong())
        val command = UserStateCodec.decodeUserStateCommand(bytes)
        // With the distinctness check below, four writes allow one installation write plus the
        // three profile slots.
        require(command.protocolVersion == 1 && command.writes.size in 1..4)
        val writer = checkNotNull(command.writerId)
        val state = ensure(context)
        check(!state.fenced && checkNotNull(command.rootId) == state.rootId) { "Closed user-state root" }
        val scopes = command.writes.map { it.kind to it.profileSlot }
        require(scopes.distinct().size == scopes.size)
        // Every write is validated and checked with ingress before any is applied, so one bad item
        // rejects the whole command unchanged.
        command.writes.forEach { item ->
          require(item.sequence > 0)
          when (item.kind) {
            0 -> {
              // Installation scope always uses slot 0 and carries no profile or start.
              require(item.profileSlot == 0 && item.profile == null && item.start == null)
              UserStateValidation.installation(checkNotNull(item.installation))
            }
            1 -> {
              require(
                item.profileSlot in 1..3 && item.installation == null
              )
              val profile = checkNotNull(item.profile)
              UserStateValidation.header(profile.header, item.profileSlot)
              AndroidUserStateValidation.profile(profile)
            }
            else -> error("Unsupported user-state scope")
          }
          // Ingress sees writer, scope, sequence and payload hash for each write.
          state.ingress.check(writer, item.kind, item.profileSlot, item.sequence, hash)
        }
        // dispositions come back in command.writes order, which the reply relies on by index.
        val dispositions =
          state.coordinator.atomic {
            command.writes.map { item ->
              when {
                item.kind == 0 ->
                  changeInstallation(writer, item.sequence) {
                    checkNotNull(item.installation)
                  }
                item.start != null ->
                  start(writer, item.sequence, item.profileSlot, checkNotNull(item.start)) {
                    checkNotNull(item.profile)
                  }
                else ->
                  changeProfile(writer, item.sequence, item.profileSlot) {
                    checkNotNull(item.profile)
                  }
              }
            }
          }
        // Ingress records writes as applied only after the atomic block returned.
        command.writes.forEach { item -> state.ingress.applied(item.kind, item.profileSlot, item.sequence, hash) }
        // Applying writes can change the coordinator's deadline, so the timer is re-armed.
        schedule()
        // Reply is "USER_STATE" then six strings per write; two writes give 13 entries.
        listOf("USER_STATE") +
          command.writes.flatMapIndexed { index, item ->
            val changedGeneration =
              if (item.kind == 0) state.coordinator.installation().header.generation
              else state.coordinator.profile(item.profileSlot).header.generation
            // History generation is reported only for start writes, otherwise 0.
            val eventGeneration =
              if (item.start != null)
                state.coordinator.history(item.profileSlot).header.generation
              else 0L
            listOf(item.kind.toString(), item.profileSlot.toString(), item.sequence.toString(), dispositions[index].name, changedGeneration.toString(), eventGeneration.toString())
          }
      }
    }[35, TimeUnit.SECONDS]

  fun resetToInternal(
    context: Context,
    expected: ApplicationDataSelection,
  ): ResetResult =
    task {
      val storage = ApplicationDataStorage(context)
      // Declined unless the selection still equals expected and its root is unavailable.
      if (storage.selection() != expected || storage.selectedRootAvailable()) {
        return@task ResetResult(false, false)
      }
      val previousState = live
      // The prior fence is kept so a declined reset can restore it and the timer.
      val previousFence = previousState?.fenced ?: false
      timer?.cancel(false)
      timer = null
      previousState?.fenced = true
      try {
        if (!storage.resetToInternal(expected)) {
          previousState?.fenced = previousFence
          // The timer restarts only if the state was unfenced before.
          if (!previousFence) schedule()
          return@task ResetResult(false, false)
        }
        // Dropping live makes the next ensure admit the internal root.
        live = null
        setPublicationProblem(false)
        ResetResult(true, true)
      } catch (error: Exception) {
        // Accepted but incomplete; the root is admitted again on the next use.
        live = null
        Log.w("RiffUserState", "confirmed_internal_reset_incomplete", error)
        ResetResult(true, false)
      }
    }[35, TimeUnit.SECONDS]

  fun fence(): Boolean =
    task {
      // Flushes only when currently unfenced; if the flush throws, the state stays unfenced and
      // the timer is not cancelled.
      live?.takeUnless(Live::fenced)?.let { state ->
        publication(state) { state.coordinator.flush() }
        state.fenced = true
      }
      timer?.cancel(false)
      timer = null
      true
    }[35, TimeUnit.SECONDS]

  fun resumeAfterAbortedMove(): CompletableFuture<Unit> =
    task {
      // Clears the fence and re-arms the timer without waiting for the task.
      live?.fenced = false
      schedule()
    }

  fun activate(): Unit =
    task {
      // Drops state and timer without flushing; the next use re-admits a root.
      live = null
      timer?.cancel(false)
      timer = null
    }[35, TimeUnit.SECONDS]

  fun drainAsync(): CompletableFuture<Boolean> =
    task {
      // Flushes any buffered state now; with no live state this is a no-op returning true.
      live?.let { state -> publication(state) { state.coordinator.flush() } }
      true
    }

  fun drain(): Boolean = drainAsync()[35, TimeUnit.SECONDS]

  /**
   * Admits the root ahead of the first open or submit.
   */
  fun prepare(context: Context): CompletableFuture<Boolean> = task {
    ensure(context)
    true
  }

  private fun ensure(context: Context): Live {
    // Only the process whose name ends in ":indexer" may admit a root.
    check(Application.getProcessName().endsWith(":indexer"))
    val storage = ApplicationDataStorage(context)
    // An existing state is reused only while storage still owns its path; otherwise this throws
    // rather than rebuilding.
    live?.let { state ->
      check(storage.ownsAdmittedRoot(state.path)) {
        "Selected user-state root is unavailable"
      }
      return state
    }
    val path = checkNotNull(storage.activeRootOrNull()) { "Selected storage is unavailable" }
    val snapshots = File(path, "indexer/user-state")
    // Without snapshots, SQLite player state under player/ blocks admission; it has no importer.
    check(
      File(snapshots, "CURRENT").exists() ||
        File(snapshots, "PREVIOUS").exists() ||
        File(path, "player").listFiles().orEmpty().none {
          // Passes when a CURRENT or PREVIOUS snapshot exists or player/ has no matching files; a
          // missing player directory lists as empty.
          it.name.endsWith(".sqlite") || it.name.startsWith("player-state.sqlite-")
        }
    ) { "Incompatible Player state requires explicit storage reset; no SQLite importer is provided" }
    val ids = ContentIds()
    // An existing root id is reused; otherwise the reference string is parsed as unsigned hex and
    // reinterpreted as a signed Long.
    val root =
      UserSnapshotStore.existingRootId(snapshots)
        ?: RuntimeIds.reference("user-store", listOf(context.packageName, path.absolutePath)).toULong(16).toLong()
    val store = UserSnapshotStore(snapshots, root, profileValidation = AndroidUserStateValidation::profile)
    // multiplyExact scales bookmark spacing by a million and throws on overflow, e.g. 30 becomes
    // 30,000,000; the receipt callback forwards to onSaved.
    return Live(context.applicationContext, path, root, store, UserStateCoordinator(
      store,
      ids,
      SystemClock::elapsedRealtime,
      Math.multiplyExact(
        AndroidProjectConfiguration.load(context).snapshot
          .number("player.bookmarkMinSpacingSeconds")
          .toLong(), 1_000_000L
      ),
      AndroidProjectConfiguration.load(context).snapshot.number("ai.selectionModel.historyDecay"),
      { receipts ->
        receipts.forEach { receipt ->
          onSaved?.invoke(
            listOf(
              root.toString(),
              receipt.kind.toString(),
              receipt.slot.toString(),
              receipt.writer.toString(),
              receipt.sequence.toString(),
              receipt.generation.toString(),
            ),
          )
        }
      },
    )).also { live = it }
  }

  private fun schedule() {
    // No live state or no deadline leaves no timer armed; the delay is clamped at zero, so
    // deadline 5000 with now 5200 fires at once.
    timer?.cancel(false)
    val state = live ?: return
    val deadline = state.coordinator.deadline() ?: return
    timer =
      executor.schedule(
        {
          // Failures are logged, not rethrown, so the retry below still runs.
          runCatching { publication(state) { state.coordinator.flushIfDue() } }
            .onFailure { Log.w("RiffUserState", "user_state_publication_failed", it) }
          if (state.coordinator.deadline() != null) {
            // While a deadline remains, schedule runs again a second later and recomputes the
            // delay.
            timer = executor.schedule({ schedule() }, 1_000, TimeUnit.MILLISECONDS)
          }
        },
        (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0),
        TimeUnit.MILLISECONDS,
      )
  }

  private fun <T> publication(state: Live, action: () -> T): T =
    try {
      // Opening writers and flushing run only while unfenced and while storage still owns the
      // path; success clears the problem flag, any exception sets it and is rethrown.
      check(
        !state.fenced &&
          ApplicationDataStorage(state.context).ownsAdmittedRoot(state.path)
      ) {
        "Selected user-state storage is unavailable"
      }
      action().also { setPublicationProblem(false) }
    } catch (error: Exception) {
      setPublicationProblem(true)
      throw error
    }

  private fun setPublicationProblem(failed: Boolean) {
    if (publicationFailed == failed) return
    publicationFailed = failed
    problemListener?.invoke(failed)
  }

  private fun <T> task(action: () -> T): CompletableFuture<T> =
    CompletableFuture.supplyAsync({ action() }, executor)

  /**
   * fenced is the only mutable field; while true, open, submit and publication refuse.
   */
  private data class Live(
    val context: Context,
    val path: File,
    val rootId: Long,
    val store: UserSnapshotStore,
    val coordinator: UserStateCoordinator,
    val ingress: UserStateIngress = UserStateIngress(),
    var fenced: Boolean = false,
  )
}
