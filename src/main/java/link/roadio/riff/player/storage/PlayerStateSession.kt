/*
 * Keeps a local UserStateReplica in step with the stored user state. Queued mutations are encoded
 * as one command per group, streamed through a pipe to the library repository, and the per-write
 * receipt is checked and recorded on the replica. All delivery and reconciliation run on one
 * scheduled executor, started by wake. A second executor only fills the pipe, so the reader and
 * writer never wait on each other. open must run first: it reads a snapshot from the configuration
 * content provider, derives a writer id, and reads the snapshot again under that writer. close
 * drains pending work and waits for saves before releasing both executors.
 */
package link.roadio.riff.player.storage

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import link.roadio.riff.player.library.PlayerLibraryRepository
import link.roadio.riff.shared.config.AndroidProjectConfiguration
import link.roadio.riff.shared.config.ConfigurationProviderClient
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.userstate.ContentIds
import link.roadio.riff.userstate.UserStateReplica
import link.roadio.riff.userstate.model.InstallationStateModel
import link.roadio.riff.userstate.model.ListeningHistoryModel
import link.roadio.riff.userstate.model.ProfileStateModel
import link.roadio.riff.userstate.model.UserStateCodec
import link.roadio.riff.userstate.model.UserStateCommandModel
import link.roadio.riff.userstate.model.UserStateWriteModel

internal class PlayerStateSession private constructor(
    private val context: Context,
    val replica: UserStateReplica,
) : AutoCloseable {
    /**
     * Volatile because wake reads it from listener and caller threads while close and
     * discardForConfirmedReset set it.
     */
    @Volatile private var closed = false
    /**
     * Throws if no configuration is current or an excluded genre id is not a numeric string.
     */
    private val repository =
        (checkNotNull(AndroidProjectConfiguration.currentOrNull()).snapshot.value("player.excludedGenreIds") as List<*>)
            .map { (it as String).toLong() }.toSet()
            .let { PlayerLibraryRepository.get(context, it) }
    /**
     * A single thread, so pump, the close drain and every replica call they make never overlap.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Writing on its own thread lets sendUserState read the pipe while bytes are still being
     * written, so a command larger than the pipe buffer cannot block the delivery thread.
     */
    private val pipeWriter = Executors.newSingleThreadExecutor()
    /**
     * True while a pump is queued or running, so concurrent wake calls collapse into one pump.
     */
    private val scheduled = AtomicBoolean()
    /**
     * Holds the encoded bytes of the mutation being delivered, so a retry of that same mutation
     * resends identical bytes and the same hash. It is cleared only after the receipt verifies.
     */
    private var staged: Pair<UserStateReplica.Mutation, ByteArray>? = null
    private val admission = WriterAdmission()
    /**
     * The six fields are root, kind, slot, writer, sequence and generation, the same order
     * replica.saved takes. If the replica rejects the report, a reconciliation is requested before
     * waking.
     */
    private val savedListener: (List<String>) -> Unit = { fields ->
        if (!replica.saved(
                fields[0].toLong(),
                fields[1].toInt(),
                fields[2].toInt(),
                fields[3].toLong(),
                fields[4].toLong(),
                fields[5].toLong(),
            )
        ) admission.request()
        wake()
    }

    init {
        repository.attachUserState(savedListener) { admission.request(); wake() }
    }

    fun wake() {
        // Does nothing after close. Otherwise the compare-and-set lets only the first caller queue
        // a pump.
        if (!closed && scheduled.compareAndSet(false, true)) executor.execute(::pump)
    }

    // Delivers pending mutations one group at a time; a failed delivery is retried after a second.
    private fun pump() {
        // Set only when an attempt throws, so the rescheduling below can tell a failure from a
        // finished queue.
        var retry = false
        try {
            while (!closed) {
                try {
                    admission.runPending {
                        // Reconciles against a fresh snapshot that carries this writer, its
                        // confirmed generations and the expected root, then replays the replica's
                        // queued mutations on top.
                        reconcile(
                            snapshot(
                                context,
                                writer = replica.writerId,
                                confirmed = replica.confirmed(),
                                expectedRoot = replica.rootId,
                            ),
                            replica,
                        )
                        replica.replay()
                    }
                    val next = replica.next() ?: break
                    // Any exception here, including a receipt mismatch or a pipe timeout, leaves
                    // the mutation queued for the retry.
                    deliver(next)
                } catch (error: Exception) {
                    Log.w(TAG, "user_state_delivery_pending", error)
                    retry = true
                    break
                }
            }
        } finally {
            // The flag is cleared before rescheduling, so the wake inside the scheduled task can
            // claim it again.
            scheduled.set(false)
            when {
                retry -> if (!closed) {
                    executor.schedule({ wake() }, 1_000, TimeUnit.MILLISECONDS)
                }
                // A wake that arrived while this pump was running lost the compare-and-set, so
                // leftover work is picked up here at once.
                !closed && (admission.pending || replica.next() != null) -> executor.schedule({ wake() }, 0, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun deliver(mutation: UserStateReplica.Mutation) {
        val group = mutation.group
        val bytes = staged?.takeIf { it.first === mutation }?.second ?: UserStateCodec.encode(
            UserStateCommandModel(
                protocolVersion = 1,
                rootId = replica.rootId,
                writerId = replica.writerId,
                writes = group.map { UserStateWriteModel(it.kind, it.slot, it.sequence, it.profile, it.installation, it.start) },
            ),
        ).also { staged = mutation to it }
        // 64 MiB, the same ceiling snapshot applies to each file it reads.
        require(bytes.size <= 64 * 1024 * 1024) { "User-state command exceeds descriptor bound" }
        val hash = nativeXxh3(bytes).toString()
        // pipe[0] is the read end handed to the repository, and pipe[1] is the write end filled by
        // writePipe.
        val pipe = ParcelFileDescriptor.createReliablePipe()
        val writer = CompletableFuture.runAsync({ writePipe(pipe, bytes) }, pipeWriter)
        try {
            val receipt = pipe[0].use { repository.sendUserState(listOf(hash), it) }
            // Waits up to 35 seconds for the writer. A timeout or write error propagates to pump.
            writer.get(35, TimeUnit.SECONDS)
            verify(receipt, group)
            staged = null
        } finally {
            // Both ends are closed whatever the outcome. runCatching covers ends that use or
            // AutoCloseOutputStream already closed.
            runCatching { pipe[0].close() }
            runCatching { pipe[1].close() }
        }
    }

    // The receipt is "USER_STATE" followed by six fields per write, in group order.
    private fun verify(receipt: List<String>, group: List<UserStateReplica.Mutation>) {
        // A group of two writes must yield 1 + 2 × 6 = 13 entries.
        require(receipt.size == 1 + group.size * 6 && receipt.first() == "USER_STATE")
        receipt.drop(1).chunked(6).forEachIndexed { index, fields ->
            val value = group[index]
            require(
                fields[0].toInt() == value.kind &&
                    fields[1].toInt() == value.slot &&
                    fields[2].toLong() == value.sequence,
            )
            // On SAVED, fields[4] is the generation for the written slot itself.
            if (fields[3] == "SAVED") {
                replica.saved(replica.rootId, value.kind, value.slot, replica.writerId, value.sequence, fields[4].toLong())
                // A write carrying a start also saved the listening history, kind 2, for the same
                // slot. Its generation is fields[5].
                value.start?.let {
                    if (!replica.saved(replica.rootId, 2, value.slot, replica.writerId, value.sequence, fields[5].toLong())) {
                        admission.request()
                    }
                }
            } else {
                // Any status other than SAVED or ACCEPTED fails the delivery.
                require(fields[3] == "ACCEPTED")
                replica.accepted(value)
            }
        }
    }

    private fun writePipe(pipe: Array<ParcelFileDescriptor>, bytes: ByteArray) {
        // Closing the write end after writing gives the reader end-of-file.
        ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { it.write(bytes) }
    }

    fun awaitSaved() {
        wake()
        // Blocks the caller until the replica's completion future finishes. The wake ensures a
        // pump is running to make progress.
        replica.completion().get()
    }

    fun discardForConfirmedReset() {
        // Set first so that wake ignores any further triggers while the executors shut down.
        closed = true
        replica.discardForConfirmedReset()
        repository.detachUserState(savedListener)
        // shutdownNow interrupts a running pump or pipe write instead of waiting for them.
        executor.shutdownNow()
        pipeWriter.shutdownNow()
        staged = null
    }

    override fun close() {
        wake()
        // Because the executor is single-threaded, this task runs after any pump already queued,
        // so it sees the queue that pump left.
        executor.submit {
            check(replica.next() == null) { "Indexer has not accepted pending user state" }
            // The drain snapshot passes no writer or expected root.
            reconcile(snapshot(context, method = "user-state-drain"), replica)
        }.get(40, TimeUnit.SECONDS)
        awaitSaved()
        replica.close()
        // Set only after the drain and awaitSaved, so wakes during draining still reach the
        // executor.
        closed = true
        repository.detachUserState(savedListener)
        executor.shutdown()
        pipeWriter.shutdown()
    }

    companion object {
        private const val TAG = "RiffUserState"
        /**
         * Counts every open in this process, so two opens over identical files still derive
         * different writer ids. addExact throws on overflow instead of wrapping.
         */
        private val admissions = AtomicLong()

        fun open(context: Context): PlayerStateSession {
            val app = context.applicationContext
            val initial = snapshot(app)
            // The writer id is derived from the root, this process and the current file receipts.
            val writer = ContentIds().id("user-state-writer") {
                long(initial.root)
                text(app.packageName)
                int(android.os.Process.myPid())
                long(android.os.Process.getStartElapsedRealtime())
                long(admissions.updateAndGet { Math.addExact(it, 1) })
                initial.headers().forEach { long(it.receipt.writerId); long(it.receipt.sequence) }
            }
            // The second read registers the new writer. Opening fails if the root moved between
            // the two reads.
            val admitted = snapshot(app, writer = writer, expectedRoot = initial.root)
            require(admitted.root == initial.root) { "User-state root changed during admission" }
            return PlayerStateSession(
                app,
                UserStateReplica(
                    admitted.root,
                    writer,
                    admitted.installation,
                    admitted.profiles,
                    admitted.histories,
                    AndroidProjectConfiguration.load(app).snapshot.number("ai.selectionModel.historyDecay"),
                ),
            )
        }

        private data class Snapshot(
            val root: Long,
            val installation: InstallationStateModel,
            val profiles: Map<Int, ProfileStateModel>,
            val histories: Map<Int, ListeningHistoryModel>,
        ) {
            /**
             * Order: installation, profiles 1 to 3, then histories 1 to 3, which are the seven
             * files snapshot reads.
             */
            fun headers() = listOf(installation.header) + (1..3).map { profiles.getValue(it).header } +
                (1..3).map { histories.getValue(it).header }
        }

        private fun snapshot(
            context: Context,
            writer: Long? = null,
            method: String = "user-state",
            confirmed: Map<Pair<Int, Int>, Long> = emptyMap(),
            expectedRoot: Long? = null,
        ): Snapshot {
            val args = Bundle()
            if (expectedRoot != null) args.putLong("root", expectedRoot)
            writer?.let { args.putLong("writer", it) }
            // For example, kind 1 slot 2 with generation 5 becomes "confirmed.1:2" = 5.
            confirmed.forEach { (key, value) -> args.putLong("confirmed.${key.first}:${key.second}", value) }
            val response = checkNotNull(
                ConfigurationProviderClient.call(
                    context.contentResolver,
                    Uri.parse("content://${context.packageName}.configuration"),
                    method,
                    args,
                ),
            )
            // Only keys with a colon are descriptors: "0:0" is the installation, "1:n" a profile
            // and "2:n" a history.
            val descriptors = response.keySet().mapNotNull { key ->
                key.takeIf { ':' in it }?.let { it to checkNotNull(response.getParcelable<ParcelFileDescriptor>(it)) }
            }.toMap()
            try {
                require(descriptors.size == 7)
                fun read(key: String): ByteBuffer {
                    val descriptor = descriptors.getValue(key)
                    val size = descriptor.statSize
                    // Each file must be between 8 bytes and 64 MiB.
                    require(size in 8..(64L * 1024 * 1024))
                    return ParcelFileDescriptor.AutoCloseInputStream(descriptor).use {
                        // The mapped buffer stays valid after the stream and channel close.
                        it.channel.map(FileChannel.MapMode.READ_ONLY, 0, size).asReadOnlyBuffer()
                    }
                }
                return Snapshot(
                    root = response.getLong("root"),
                    installation = UserStateCodec.readInstallationState(read("0:0")),
                    profiles = (1..3).associateWith { UserStateCodec.readProfileState(read("1:$it")) },
                    histories = (1..3).associateWith { UserStateCodec.readListeningHistory(read("2:$it")) },
                )
            } finally {
                // All descriptors are closed even when parsing fails.
                descriptors.values.forEach { runCatching { it.close() } }
            }
        }

        private fun reconcile(snapshot: Snapshot, replica: UserStateReplica) {
            // The snapshot must belong to the root the replica was opened with.
            require(snapshot.root == replica.rootId) { "User-state root changed without fence" }
            val headers = listOf(Triple(0, 0, snapshot.installation.header)) +
                (1..3).flatMap {
                    listOf(
                        Triple(1, it, snapshot.profiles.getValue(it).header),
                        Triple(2, it, snapshot.histories.getValue(it).header),
                    )
                }
            headers.forEach { (kind, slot, header) ->
                if (header.receipt.writerId == replica.writerId) {
                    replica.saved(
                        snapshot.root,
                        kind,
                        slot,
                        replica.writerId,
                        header.receipt.sequence,
                        header.generation,
                        snapshot.histories[slot].takeIf { kind == 2 },
                    )
                }
            }
        }

    }
}
