/*
 * Publishes indexer catalog snapshots through a generational store, projects each authored
 * snapshot into player catalogs (optionally enriched with analysis data), and opens the four
 * resulting catalog files as read-only descriptors grouped into a cohort. Publishing runs in
 * order: publish or refreshProjection writes through the store with project as the projector, then
 * loadCohort reopens the files, then replaceCohort swaps out the old cohort, and only then is
 * publicationListener told about the MDIA metadata. Public methods lock the instance, while
 * current and closed are guarded by artifactGate alone. As a result, currentArtifact never waits
 * on a running publish. Analysis data lives in a separate store under the "analysis" directory.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.FlatCatalogs
import link.roadio.cuetree.GenreResolver
import link.roadio.cuetree.Snapshot
import link.roadio.cuetree.validate
import link.roadio.riff.indexer.android.ipc.ValidatedAndroidArtifact
import link.roadio.riff.indexer.android.level0.isStandardAudiobooksTree
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.ipc.IndexerArtifactKind
import link.roadio.riff.indexer.core.ipc.IndexerArtifactMetadata
import link.roadio.riff.shared.config.AndroidProjectConfiguration
import link.roadio.riff.storage.hash.nativeXxh3

class AndroidCuetreeStore(
    directory: File,
    context: Context,
) : AutoCloseable {
    private val root: Path = directory.toPath()
    /**
     * Retention depth comes from project configuration, and the store verifies payloads with the
     * native XXH3 checksum.
     */
    private val store = CuetreePublicationStore(
        root = root,
        ttl = AndroidProjectConfiguration.load(context).snapshot
            .number("indexer.retentionGenerations").toLong(),
        checksum = ::nativeXxh3,
    )
    private val analysisStore by lazy {
        AndroidCuetreeAnalysisStore(root.resolve("analysis"))
    }
    private val genres: GenreResolver by lazy { AndroidCuetreeGenres.load(context) }
    private val displayGenres by lazy { AndroidCuetreeGenres.displayMap(context) }
    private val identityScheme = AndroidCuetreeIdentity(context).scheme
    private val metadataRevision = AndroidCuetreeMetadataRevision.current
    /**
     * Holds the cohort served to clients, guarded by artifactGate. It stays null until a player
     * view with current metadata has been loaded.
     */
    private var current: Cohort? = null
    private val artifactGate = Any()
    private var closed = false
    /**
     * Runs on the publishing thread while the instance lock is held.
     */
    var publicationListener: ((IndexerArtifactMetadata) -> Unit)? = null

    init {
        // The store is given the metadata check and the projector. A cohort is opened at startup
        // only if the existing player view matches the current identity scheme and metadata
        // revision, so outdated files are never served.
        store.initialize(::isCurrentMetadata) { snapshot -> project(snapshot, readAnalysis()) }
        if (store.readPlayerView()?.let(::isCurrentMetadata) == true) {
            replaceCohort(loadCohort())
        }
    }

    @Synchronized
    fun metadataCompatible(): Boolean {
        // No factual view means nothing has been published yet, and that counts as compatible.
        val factual = store.readFactualView() ?: return true
        return isCurrentMetadata(factual)
    }

    private fun isCurrentMetadata(snapshot: CatalogView): Boolean =
        snapshot.identityScheme == identityScheme &&
            snapshot.metadataRevision == metadataRevision

    @Synchronized
    fun read(): Snapshot? = store.read()

    /**
     * Any failure reading analysis becomes null, so projection still runs without analysis data.
     */
    @Synchronized
    fun readAnalysis(): AnalysisSnapshot? = runCatching { analysisStore.read() }.getOrNull()

    @Synchronized
    fun nextAnalysisGeneration(): Long = analysisStore.nextGeneration()

    @Synchronized
    fun nextLibraryGeneration(): Long = store.nextGeneration()

    @Synchronized
    fun rememberGenerations() {
        store.rememberGeneration()
        analysisStore.rememberGeneration()
    }

    @Synchronized
    fun publishAnalysis(
        snapshot: AnalysisSnapshot,
        cancellation: Cancellation = Cancellation(),
    ) {
        val started = System.nanoTime()
        snapshot.validate()
        val factual = analysisStore.publish(snapshot, cancellation)
        // The log splits total time into phases. For example, 50 ms total with 30 ms analysis and
        // 5 ms listener logs refresh=15.
        val analysisMs = (System.nanoTime() - started) / 1_000_000
        // The analysis artifact is announced before the player catalogs are rebuilt from it.
        publicationListener?.invoke(factual)
        val listenerMs = (System.nanoTime() - started) / 1_000_000 - analysisMs
        refreshProjection(cancellation)
        val elapsedMs = (System.nanoTime() - started) / 1_000_000
        Log.i(
            "RiffCuetree",
            "analysis_publication_ms=$elapsedMs mdrg=$analysisMs listener=$listenerMs " +
                "refresh=${elapsedMs - analysisMs - listenerMs}",
        )
    }

    @Synchronized
    fun refreshProjection(cancellation: Cancellation = Cancellation()) {
        cancellation.check()
        val factual = store.read()
        // A refresh needs a factual snapshot built under the current identity scheme and revision;
        // otherwise it returns without doing anything.
        if (factual == null || !isCurrentMetadata(factual)) return
        val analysis = readAnalysis()
        // A cohort is reloaded only when the store reports that the refresh produced new player
        // output, and after that a cohort must exist.
        if (store.refresh(cancellation = cancellation) { snapshot -> project(snapshot, analysis) }) {
            val cohort = requireNotNull(loadCohort())
            if (replaceCohort(cohort)) {
                // Listeners hear about the new cohort only if it was actually installed, which
                // does not happen after close.
                publicationListener?.invoke(cohort.members.getValue("MDIA").metadata)
            }
        }
    }

    @Synchronized
    fun publish(snapshot: Snapshot, cancellation: Cancellation) {
        val analysis = readAnalysis()
        // A snapshot with a stale identity or revision is rejected with IllegalArgumentException
        // before anything is written.
        require(isCurrentMetadata(snapshot)) {
            "Cuetree publication has a stale metadata revision"
        }
        store.publish(snapshot, cancellation = cancellation) { authored ->
            project(authored, analysis)
        }
        val cohort = requireNotNull(loadCohort())
        if (replaceCohort(cohort)) {
            publicationListener?.invoke(cohort.members.getValue("MDIA").metadata)
        }
    }

    @Throws(IOException::class)
    fun currentArtifact(kind: IndexerArtifactKind): ValidatedAndroidArtifact? {
        // MDRG comes from the analysis store, never from the cohort, and kinds missing from NAMES
        // yield null.
        if (kind == IndexerArtifactKind.MDRG) return analysisStore.currentArtifact()
        val name = NAMES[kind] ?: return null
        return synchronized(artifactGate) {
            val cohort = current ?: return null
            val member = cohort.members.getValue(name)
            // The duplicated descriptor belongs to the caller and stays valid after the cohort is
            // later closed.
            ValidatedAndroidArtifact(
                descriptor = ParcelFileDescriptor.dup(member.descriptor.fileDescriptor),
                metadata = member.metadata,
                cohortId = cohort.id,
            )
        }
    }

    /**
     * Returns false once closed, so callers skip notification. The new cohort is installed before
     * the previous one is closed, so readers under the gate never see closed descriptors.
     */
    private fun replaceCohort(next: Cohort?): Boolean = synchronized(artifactGate) {
        if (closed) {
            next?.close()
            return false
        }
        val previous = current
        current = next
        previous?.close()
        true
    }

    /**
     * After close, publishes still write to disk, but each new cohort is closed at once instead of
     * being served.
     */
    override fun close(): Unit = synchronized(artifactGate) {
        closed = true
        current?.close()
        current = null
    }

    private fun project(snapshot: Snapshot, analysis: AnalysisSnapshot?): Snapshot {
        val playerSnapshot = store.readPlayerSnapshot()
        // Genres are carried over from the previous player snapshot only if it was built under
        // current metadata; otherwise the list is empty.
        val sourceGenres = playerSnapshot
            ?.takeIf(::isCurrentMetadata)
            ?.genres
            .orEmpty()
        val started = System.nanoTime()
        // The failure callback logs only the exception type, not its message.
        val projected = projectWithOptionalAnalysis(
            analysis = analysis,
            project = { selectedAnalysis ->
                CuetreePlayerProjection.build(
                    snapshot = snapshot,
                    genres = genres,
                    analysis = selectedAnalysis,
                    displayGenres = displayGenres,
                    retainedGenres = sourceGenres,
                    isAudiobooksRoot = ::isStandardAudiobooksTree,
                )
            },
            onFailure = { throwable ->
                Log.w(
                    "RiffCuetree",
                    "optional_projection_failed type=${throwable::class.java.simpleName}",
                )
            },
        )
        val elapsed = (System.nanoTime() - started) / 1_000_000
        Log.i(
            "RiffCuetree",
            "projection_summary nodes=${snapshot.nodes.size} " +
                "attributes=${projected.attributeCatalog.size} " +
                "analysis=${analysis?.records?.size ?: 0} elapsed_ms=$elapsed",
        )
        return projected
    }

    private fun loadCohort(): Cohort? {
        // Returns null when no player cohort has been published.
        val latest = store.readPlayerCohort() ?: return null
        val id = latest.first
        val catalogs = latest.second
        val view = requireNotNull(store.readPlayerView())
        // Catalog files live at root/player/<cohort id>/<catalog name>.
        val path = root.resolve("player").resolve(id)
        val kinds = listOf(
            IndexerArtifactKind.CUMD,
            IndexerArtifactKind.CUAL,
            IndexerArtifactKind.CUAR,
            IndexerArtifactKind.CUGR,
        )
        val members = linkedMapOf<String, Member>()
        return try {
            // zip pairs names with kinds by position, so kinds must follow the order of
            // FlatCatalogs.names, and NAMES must use the same names.
            FlatCatalogs.names.zip(kinds).forEach { (name, kind) ->
                val artifactPath = path.resolve(name)
                val bytes = catalogs.buffer(name)
                // The file on disk must match the catalog buffer it was written from.
                require(Files.size(artifactPath) == bytes.remaining().toLong())
                // Length and checksum are computed from the in-memory buffer, and the generation
                // comes from the player view.
                val metadata = IndexerArtifactMetadata(
                    kind = kind,
                    volumeId = VOLUME,
                    generation = view.generation,
                    length = bytes.remaining().toLong(),
                    flatBufferSchemaVersion = 12,
                    semanticVersion = 1,
                    xxh3 = nativeXxh3(bytes),
                )
                members[name] = Member(
                    descriptor = ParcelFileDescriptor.open(
                        artifactPath.toFile(),
                        ParcelFileDescriptor.MODE_READ_ONLY,
                    ),
                    metadata = metadata,
                )
            }
            Cohort(id, members)
        } catch (throwable: Throwable) {
            // On any failure, descriptors opened so far are closed before rethrowing, so a partial
            // cohort leaks no file handles.
            members.values.forEach { runCatching { it.descriptor.close() } }
            throw throwable
        }
    }

    private data class Cohort(
        val id: String,
        val members: Map<String, Member>,
    ) : AutoCloseable {
        /**
         * Each close is isolated so that one failing descriptor does not keep the others open.
         */
        override fun close() {
            members.values.forEach { runCatching { it.descriptor.close() } }
        }
    }

    private data class Member(
        val descriptor: ParcelFileDescriptor,
        val metadata: IndexerArtifactMetadata,
    )

    companion object {
        const val VOLUME = "cuetree"
        /**
         * Maps each artifact kind to its catalog name, which is also the key into a cohort's
         * members.
         */
        val NAMES = mapOf(
            IndexerArtifactKind.CUMD to "MDIA",
            IndexerArtifactKind.CUAL to "ALBM",
            IndexerArtifactKind.CUAR to "ARTS",
            IndexerArtifactKind.CUGR to "GNRV",
        )
    }
}

/*
 * Projects a snapshot with optional analysis and falls back to a projection without it when the
 * first attempt throws. Whichever snapshot is returned is validated.
 */
internal inline fun <T> projectWithOptionalAnalysis(
    analysis: T?,
    project: (T?) -> Snapshot,
    onFailure: (Exception) -> Unit = {},
): Snapshot {
    if (analysis == null) {
        return project(null).also { it.validate() }
    }
    return try {
        project(analysis).also { it.validate() }
    } catch (error: Exception) {
        onFailure(error)
        project(null).also { it.validate() }
    }
}
