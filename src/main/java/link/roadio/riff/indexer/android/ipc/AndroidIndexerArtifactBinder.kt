/*
 * Exposes the indexer's artifact lookup, rescan, SAF-grant, rebuild, storage-migration and
 * user-state operations to Player processes over Binder, and forwards each one to the catalog or
 * to a constructor-supplied lambda. Updates go out by two paths at once: plain callbacks kept in a
 * RemoteCallbackList, and one reliable channel on ReliableAndroidPeer, whose incoming packets are
 * dispatched by applyReliable. Long commands run on a single-thread executor and report their
 * outcome later through a reliable completion. The latest status and SAF listing issues are
 * cached, so new subscribers and reopened channels receive them at once.
 */
package link.roadio.riff.indexer.android.ipc

import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.Log
import java.text.BreakIterator
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import link.roadio.riff.indexer.core.ipc.INDEXER_STATUS_MAX_CHARS
import link.roadio.riff.indexer.core.ipc.IndexerArtifactKind
import link.roadio.riff.indexer.core.ipc.IndexerArtifactMetadata
import link.roadio.riff.indexer.core.ipc.reliable.ReliableAck
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket
import link.roadio.riff.indexer.core.ipc.reliable.ReliableResult
import link.roadio.riff.ipc.indexer.IIndexerArtifactService
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle
import link.roadio.riff.ipc.player.IPlayerArtifactCallback
import link.roadio.riff.userstate.android.RuntimeIds

/** Android Binder facade for the Indexer artifact IPC boundary. */
class AndroidIndexerArtifactBinder(
  private val catalog: AndroidIndexerArtifactCatalog,
  private val applyUserState: (List<String>, ParcelFileDescriptor) -> List<String> =
    { _, payload -> payload.close(); error("User state is unavailable") },
  private val requestLibraryRescan: () -> Unit = {},
  private val beginSafGrantQuiescence: () -> Future<*>? = { null },
  private val resumeAfterSafGrantChange: (Boolean) -> Boolean = { false },
  private val requestDatabaseRebuild: (Int) -> Unit = {},
  private val quiesceForStorageMigration: () -> Boolean = { false },
  private val activateStorageRootAfterMigration: (String, String, Boolean) -> Boolean =
    { _, _, _ -> false },
) : IIndexerArtifactService.Stub(), AutoCloseable {
  // Broadcast targets; a callback is dropped when delivering to it throws RemoteException.
  private val callbacks = RemoteCallbackList<IPlayerArtifactCallback>()
  // Descriptors owned by this binder until a type 108 packet takes one or close releases them.
  private val stagedUserPayloads = ConcurrentHashMap<Long, ParcelFileDescriptor>()
  // Joined with the Player epoch to form the key given to connect, and returned to the Player.
  val serverEpoch = RuntimeIds.reference("indexer-reliable-epoch", emptyList())
  private var reliablePlayerEpoch: String? = null
  @Volatile private var reliableCallback: IPlayerArtifactCallback? = null
  // The peer hands every incoming packet to applyReliable and acks with the returned result.
  private val reliablePeer = ReliableAndroidPeer(::applyReliable)
  // A single thread, so deferred commands run one at a time in submission order.
  private val longCommands = Executors.newSingleThreadExecutor()
  // Guards backgroundStatus and userStateProblem so that currentStatus is always derived from a
  // consistent pair.
  private val statusGate = Any()
  @Volatile private var currentStatus = ""
  // Replayed to newly registered callbacks and reopened reliable channels.
  @Volatile private var currentSafListingIssues: Pair<List<String>, List<String>> =
    emptyList<String>() to emptyList()
  private var backgroundStatus = ""
  private var userStateProblem = false

  /** Indicates whether a Player reliable callback is attached. */
  val hasReliablePlayer: Boolean get() = reliableCallback != null

  // Allows at most 8 distinct ids, though an id already staged may always be replaced. The binder
  // keeps only its own duplicate and closes the caller's descriptor, and any earlier duplicate
  // under the same id is closed.
  override fun stageUserStatePayload(contentId: Long, payload: ParcelFileDescriptor) {
    require(
      stagedUserPayloads.size < 8 || stagedUserPayloads.containsKey(contentId),
    ) { payload.close(); "Failed requirement." }
    val retained = ParcelFileDescriptor.dup(payload.fileDescriptor)
    stagedUserPayloads.put(contentId, retained)?.close()
    payload.close()
  }

  // The epoch must be 1 to 160 characters long. A reset happens only when a later call brings a
  // different epoch; the first call never counts as one. Both wire methods read reliableCallback
  // when they send, so reopening redirects traffic to the newest callback.
  override fun openReliableChannel(callback: IPlayerArtifactCallback, playerEpoch: String): String {
    require(playerEpoch.length in 1..160)
    val reset = reliablePlayerEpoch != null && reliablePlayerEpoch != playerEpoch
    reliablePlayerEpoch = playerEpoch
    reliableCallback = callback
    reliablePeer.connect("$playerEpoch|$serverEpoch", object : ReliableWire {
      override fun sendPacket(packet: ReliablePacket) =
        requireNotNull(reliableCallback).receiveReliablePacket(packet.session, packet.seq, packet.type, packet.fields.toTypedArray())

      override fun sendAck(ack: ReliableAck) {
        // An artifact handle is duplicated for this send only, and its descriptor is closed
        // afterwards whether the remote call succeeds or throws.
        val reply = ack.result.attachment as? ArtifactReply
        val handle = reply?.handle?.let { duplicateArtifact(it) }
        try {
          requireNotNull(reliableCallback).receiveReliableAck(ack.session, ack.seq, ack.result.fields.toTypedArray(), handle)
        } finally {
          handle?.descriptor?.close()
        }
      }
    })
    if (reset) resumeAfterSafGrantChange.invoke(true)
    // Resends the cached status and SAF issues, so the Player sees current state right after
    // connecting.
    reliablePeer.request(ReliableCommands.STATUS, listOf(currentStatus), "status")
    reliablePeer.request(ReliableCommands.SAF_LISTING, safFields(currentSafListingIssues.first, currentSafListingIssues.second), "saf")
    return serverEpoch
  }

  override fun receiveReliablePacket(session: String, seq: Long, type: Int, fields: Array<String>) =
    reliablePeer.receivePacket(session, seq, type, fields)

  override fun receiveReliableAck(session: String, seq: Long, fields: Array<String>) =
    reliablePeer.receiveAck(session, seq, fields)

  // Each type checks its field count with require, so a wrong count throws, and an unknown type
  // throws too. Types 102, 106 and 107 answer ACCEPTED at once and report the real outcome later
  // through completeLater, with fields[0] as the reference echoed back.
  private fun applyReliable(packet: ReliablePacket): ReliableResult {
    val fields = packet.fields
    return when (packet.type) {
      ReliableCommands.READ -> {
        require(fields.size == 2)
        val artifact = getCurrentArtifact(fields[0], fields[1])
        // Answers MISSING with no attachment when the catalog has no current artifact.
        ReliableResult(listOf(if (artifact == null) "MISSING" else "OK"), artifact?.let { ArtifactReply(it) })
      }
      ReliableCommands.RESCAN -> { require(fields.isEmpty()); requestLibraryRescan(); ReliableResult(listOf("OK")) }
      ReliableCommands.QUIESCE_SAF -> {
        require(fields.size == 1)
        // Quiescence starts on the calling thread; only the wait is deferred.
        val quiesce = beginSafGrantQuiescence()
        completeLater(packet.session, fields[0]) { awaitSafGrantQuiescence(quiesce) }
        ReliableResult(listOf("ACCEPTED"))
      }
      // toBooleanStrict accepts only "true" or "false" and throws on anything else.
      ReliableCommands.RESUME_SAF -> { require(fields.size == 1); ReliableResult(listOf(resumeAfterSafGrantChange(fields[0].toBooleanStrict()).toString())) }
      ReliableCommands.REBUILD -> { require(fields.size == 1); requestDatabaseRebuild(fields[0].toInt()); ReliableResult(listOf("OK")) }
      ReliableCommands.QUIESCE_MIGRATION -> {
        require(fields.size == 1)
        completeLater(packet.session, fields[0]) { quiesceForStorageMigration() }
        ReliableResult(listOf("ACCEPTED"))
      }
      ReliableCommands.ACTIVATE_STORAGE -> {
        require(fields.size == 4)
        completeLater(packet.session, fields[0]) {
          activateStorageRootAfterMigration(fields[1], fields[2], fields[3].toBooleanStrict())
        }
        ReliableResult(listOf("ACCEPTED"))
      }
      ReliableCommands.USER_STATE -> {
        require(fields.size == 1)
        // The payload is removed before it is applied, so a repeated packet for the same id fails
        // with "Missing user-state payload". applyUserState then owns the descriptor; the default
        // lambda closes it.
        val payload = stagedUserPayloads.remove(fields[0].toLong()) ?: error("Missing user-state payload")
        ReliableResult(applyUserState(fields, payload))
      }
      else -> throw IllegalArgumentException("Unsupported Player command")
    }
  }

  // The reference is checked before queuing. An exception from the operation counts as false. The
  // outcome goes out as type 203 with [reference, "true" or "false"]. get blocks the executor
  // until the peer resolves it, and a failure there is only logged.
  private fun completeLater(session: String, reference: String, operation: () -> Boolean) {
    require(reference.length in 1..160)
    longCommands.execute {
      val accepted = runCatching(operation).getOrElse { false }
      runCatching {
        reliablePeer.complete(session, ReliableCommands.RESULT, listOf(reference, accepted.toString())).get().close()
      }.onFailure {
        Log.w("RiffReliable", "completion_session_closed", it)
      }
    }
  }

  /** Sends a reliable Player request and returns its pending result. */
  fun requestReliable(
    type: Int,
    fields: List<String> = emptyList(),
  ): CompletableFuture<ReliableResult> = reliablePeer.request(type, fields)

  // For example, 10 active and 2 unverified labels give ["10", a1…a8, "2", u1, u2]. The counts are
  // full sizes, but at most 8 labels of each kind are sent.
  private fun safFields(active: List<String>, unverified: List<String>): List<String> =
    listOf(active.size.toString()) + active.take(8) +
      listOf(unverified.size.toString()) + unverified.take(8)

  // valueOf throws for an unknown kind name. The returned artifact must match the requested kind
  // and volume, and offset..offset+length must lie inside the descriptor. Writing the check as
  // length <= fileSize - offset avoids overflow. For example, offset 100, length 50 and size 140
  // give 50 <= 40, so the artifact is rejected. On any failure the descriptor is closed and the
  // error rethrown; on success the handle owns it.
  override fun getCurrentArtifact(
    artifactKind: String,
    volumeId: String,
  ): IndexerArtifactHandle? {
    val kind = IndexerArtifactKind.valueOf(artifactKind)
    val artifact = catalog.openCurrent(kind, volumeId) ?: return null
    try {
      require(artifact.metadata.kind == kind) { "Artifact kind mismatch" }
      require(artifact.metadata.volumeId == volumeId) { "Artifact volume mismatch" }
      val fileSize = artifact.descriptor.statSize
      require(artifact.offset >= 0 && fileSize >= 0) { "Invalid descriptor range" }
      require(
        artifact.offset <= fileSize && artifact.metadata.length <= fileSize - artifact.offset,
      ) { "Artifact range is outside its descriptor" }
      return artifact.toHandle()
    } catch (failure: Throwable) {
      artifact.descriptor.close()
      throw failure
    }
  }

  // A new subscriber gets the cached status and SAF issues right away, and it is unregistered if
  // that first delivery fails remotely.
  override fun registerPlayerArtifactCallback(callback: IPlayerArtifactCallback) {
    callbacks.register(callback)
    deliver(callback) {
      it.onIndexerStatusChanged(currentStatus)
      currentSafListingIssues.let { (active, unverified) ->
        it.onSafListingIssueDetected(
          active.size,
          active.take(8).toTypedArray(),
          unverified.size,
          unverified.take(8).toTypedArray(),
        )
      }
    }
  }

  override fun unregisterPlayerArtifactCallback(callback: IPlayerArtifactCallback) {
    callbacks.unregister(callback)
  }

  override fun requestLibraryRescan() = requestLibraryRescan.invoke()

  override fun quiesceForSafGrantChange(): Boolean =
    awaitSafGrantQuiescence(beginSafGrantQuiescence())

  // A null future returns false without waiting. Otherwise it waits up to 15 seconds, and a
  // timeout, interrupt or failure is logged and returns false.
  private fun awaitSafGrantQuiescence(quiesce: Future<*>?): Boolean {
    if (quiesce == null) return false
    return runCatching { quiesce.get(15, TimeUnit.SECONDS); true }
      .onFailure { Log.w("RiffIndexer", "saf_grant_quiesce_failed", it) }
      .getOrDefault(false)
  }

  override fun resumeAfterSafGrantChange(requestFullPipeline: Boolean): Boolean =
    resumeAfterSafGrantChange.invoke(requestFullPipeline)

  override fun requestDatabaseRebuild(mode: Int) {
    require(mode in 1..3) { "Unsupported rebuild mask" }
    requestDatabaseRebuild.invoke(mode)
  }

  override fun quiesceForStorageMigration(): Boolean =
    quiesceForStorageMigration.invoke()

  override fun activateStorageRootAfterMigration(
    location: String,
    portableVolumeId: String,
    requestFullPipeline: Boolean,
  ): Boolean = activateStorageRootAfterMigration.invoke(
    location,
    portableVolumeId,
    requestFullPipeline,
  )

  /** Replaces the background status while preserving any user-state problem. */
  fun publishStatus(status: String) {
    // Checked before taking the lock, so a rejected status changes nothing.
    require(status.length <= INDEXER_STATUS_MAX_CHARS) { "Indexer status is too long" }
    synchronized(statusGate) {
      backgroundStatus = status
      refreshStatus()
    }
    // Delivery happens outside statusGate, so remote calls never hold the lock.
    deliverStatus()
  }

  /** Sets or clears the pending user-state status without losing other state. */
  fun publishUserStateProblem(failed: Boolean) {
    synchronized(statusGate) {
      userStateProblem = failed
      refreshStatus()
    }
    deliverStatus()
  }

  private fun refreshStatus() {
    // A user-state problem hides the background status without discarding it. For example, with
    // "Scanning" stored and a problem set, the status is USER_STATE_STATUS; clearing the problem
    // restores "Scanning".
    currentStatus = if (userStateProblem) USER_STATE_STATUS else backgroundStatus
  }

  private fun deliverStatus() {
    if (reliableCallback != null) reliablePeer.request(ReliableCommands.STATUS, listOf(currentStatus), "status")
    broadcast { it.onIndexerStatusChanged(currentStatus) }
  }

  /** Publishes bounded folder labels of storage-listing issues to connected Players. */
  fun publishSafListingIssues(
    activeFolderLabels: List<String>,
    unverifiedFolderLabels: List<String>,
  ) {
    // Labels are bounded before caching, so replays and both delivery paths carry the same text.
    val active = activeFolderLabels.map { it.boundedFolderLabel() }
    val unverified = unverifiedFolderLabels.map { it.boundedFolderLabel() }
    currentSafListingIssues = active to unverified
    if (reliableCallback != null) reliablePeer.request(ReliableCommands.SAF_LISTING, safFields(active, unverified), "saf")
    broadcast {
      it.onSafListingIssueDetected(
        active.size,
        active.take(8).toTypedArray(),
        unverified.size,
        unverified.take(8).toTypedArray(),
      )
    }
  }

  // ISO control characters are removed, and a blank result becomes "Media folder". A longer label
  // is cut at the last character boundary below index 81, found with BreakIterator.preceding, so a
  // character cluster is never split. If no boundary lies above 0, the substring is empty and
  // falls back to "Media folder".
  private fun String.boundedFolderLabel(): String {
    val sanitized = filterNot(Char::isISOControl).ifBlank { "Media folder" }
    if (sanitized.length <= MAX_SAF_FOLDER_LABEL_CHARACTERS) return sanitized
    val boundary = BreakIterator.getCharacterInstance(Locale.ROOT).apply {
      setText(sanitized)
    }
    return sanitized.substring(
      0,
      boundary.preceding(MAX_SAF_FOLDER_LABEL_CHARACTERS + 1).coerceAtLeast(0),
    ).ifBlank { "Media folder" }
  }

  /** Announces a newly available artifact to the reliable channel and all callbacks. */
  fun notifyArtifactAvailable(metadata: IndexerArtifactMetadata) {
    // Sent on the reliable channel only while a reliable callback is attached, with the generation
    // as text.
    if (reliableCallback != null) reliablePeer.request(
      ReliableCommands.ARTIFACT,
      listOf(metadata.kind.name, metadata.volumeId, metadata.generation.toString()),
    )
    broadcast {
      it.onIndexerArtifactAvailable(metadata.kind.name, metadata.volumeId, metadata.generation)
    }
  }

  // Items are read between beginBroadcast and finishBroadcast while holding the list's lock. The
  // remote calls come after finishBroadcast, so a slow Player does not hold the broadcast open and
  // deliver can unregister freely.
  private fun broadcast(action: (IPlayerArtifactCallback) -> Unit) {
    val targets = synchronized(callbacks) {
      val count = callbacks.beginBroadcast()
      try {
        List(count) { callbacks.getBroadcastItem(it) }
      } finally {
        callbacks.finishBroadcast()
      }
    }
    targets.forEach { deliver(it, action) }
  }

  private fun deliver(
    callback: IPlayerArtifactCallback,
    action: (IPlayerArtifactCallback) -> Unit,
  ) {
    // Only RemoteException removes the callback; any other exception propagates to the caller.
    try {
      action(callback)
    } catch (_: RemoteException) {
      callbacks.unregister(callback)
    }
  }

  // The descriptor is handed over to the handle as is, not duplicated.
  private fun ValidatedAndroidArtifact.toHandle(): IndexerArtifactHandle {
    return IndexerArtifactHandle().also {
      it.descriptor = descriptor
      it.artifactKind = metadata.kind.name
      it.volumeId = metadata.volumeId
      it.generation = metadata.generation
      it.offset = offset
      it.length = metadata.length
      it.flatBufferSchemaVersion = metadata.flatBufferSchemaVersion
      it.semanticVersion = metadata.semanticVersion
      it.xxh3 = metadata.xxh3
      it.cohortId = cohortId
    }
  }

  // Staged descriptors are closed and failures ignored. reliableCallback is cleared first so later
  // publishing skips the reliable path. shutdownNow interrupts a running deferred command and
  // drops queued ones.
  override fun close() {
    stagedUserPayloads.values.forEach { runCatching { it.close() } }
    stagedUserPayloads.clear()
    reliableCallback = null
    reliablePeer.close()
    longCommands.shutdownNow()
  }

  private companion object {
    const val USER_STATE_STATUS =
      "User settings and playback position are waiting to be saved"
    const val MAX_SAF_FOLDER_LABEL_CHARACTERS = 80
  }
}
