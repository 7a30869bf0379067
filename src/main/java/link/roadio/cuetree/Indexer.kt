/*
 * Builds a complete replacement Snapshot of a media catalog. It walks the configured source roots,
 * reads metadata from media files and cue sheets, assigns identities, and passes the result to
 * CatalogBuilder. Indexer checks its configuration and each scan request, then runs a single-use
 * inner Scan that owns all mutable state: a list of nullable nodes addressed by position, plus
 * sets and maps keyed by those positions. A scan runs in a fixed order: expire, discover
 * directories, mark unseen nodes missing, acquire file metadata, resolve identity collisions,
 * materialize cue tables as fragments, then finish. Checkpoints along the way may publish partial
 * snapshots built on a copy of the Scan. Each published checkpoint advances the generation.
 */
package link.roadio.cuetree

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import link.roadio.cuegrain.CachedMediaInput

/** Incremental metadata indexer that produces replacement CueTree snapshots. */
public class Indexer(
    private val identity: MediaIdGenerator,
    private val ttl: Long,
    providers: List<SourceProvider> = listOf(PosixProvider()),
    private val metadata: MetadataReader = CuegrainMetadataReader(),
    private val genres: GenreResolver = GenreResolver { raw -> GenreRef(text = canonical(raw)) },
    private val ids: IdAllocator = RandomIds,
    private val grouping: AlbumGroupingPolicy = DefaultAlbumGroupingPolicy,
    private val vocabulary: CatalogVocabulary = CatalogVocabulary.EMPTY,
) {
    // Providers are keyed by their id, and each RootSpec names one of these ids.
    private val providers: Map<String, SourceProvider>

    init {
        // A ttl of zero is allowed; only negative values are rejected.
        require(ttl >= 0L)
        this.providers = providers.associateBy { it.id }
        // associateBy keeps only the last provider for a repeated id, so a size mismatch means
        // duplicate ids. For example, two providers both with id "posix" give a map of size 1
        // against a list of 2, and construction fails.
        require(this.providers.size == providers.size)
    }

    /** Produces a complete replacement snapshot, optionally checkpointing through [onCheckpoint]. */
    public fun scan(
        roots: List<RootSpec>,
        previous: Snapshot = Snapshot.empty(identity.scheme),
        generation: Long,
        options: ScanOptions = ScanOptions(),
        cancellation: Cancellation = Cancellation(),
        onCheckpoint: ((ScanProgress, () -> Snapshot) -> Boolean)? = null,
        onObservation: ((Node, Observation) -> Unit)? = null,
        onSource: ((Node, SourceProvider, SourceHandle) -> Unit)? = null,
        acquisitionGuard: AcquisitionGuard = UnguardedAcquisition,
    ): Snapshot {
        // The default previous snapshot is empty but uses the generator's scheme, so a first scan
        // always passes this check.
        require(previous.identityScheme == identity.scheme) {
            "Identity scheme mismatch; rebuild with the intended generator"
        }
        // The new generation must be strictly newer. After a previous generation of 5, a value of
        // 6 is accepted and a value of 5 is rejected.
        require(generation > previous.generation && generation >= 0)
        // A root is identified by its (provider, locator) pair, so the same locator under two
        // different providers counts as two distinct roots.
        val requestedKeys = roots.map { it.provider to it.locator }
        require(requestedKeys.distinct().size == roots.size)
        // Unknown providers are rejected before any scanning, because Scan later uses
        // providers.getValue.
        roots.forEach { root -> require(root.provider in providers) { "Missing source provider" } }
        // Both concurrency settings are bounded to 1..8. Together they size the acquisition
        // pipeline in processFiles.
        require(options.pipelineDepth in 1..8 && options.directoryListingConcurrency in 1..8)
        // The revision is only compared when both sides have something to compare. An empty
        // previous snapshot or an unspecified revision always passes.
        require(
            previous.nodes.isEmpty() || options.metadataRevision == null ||
                previous.metadataRevision == options.metadataRevision,
        ) { "Metadata revision mismatch; completely recreate the index" }
        // The previous snapshot is validated before its node positions are copied and reused as
        // indices.
        previous.validate()
        // A new Scan is created for every call, so no state carries over between scans except
        // through the snapshots.
        return Scan(
            roots, previous, generation, options, cancellation, onCheckpoint,
            onObservation, onSource, acquisitionGuard,
        ).run()
    }

    // One file found during discovery and waiting for acquisition. index is -1 for a file with no
    // existing node. old is either that existing node or a placeholder with MediaId(0).
    // newAdmission is true exactly when no existing node matched. directory is the position of the
    // parent directory node.
    private data class FileWork(
        val index: Int,
        val directory: Int,
        val parentId: MediaId,
        val name: String,
        val provider: SourceProvider,
        val handle: SourceHandle,
        val stamp: Stamp,
        val hint: String,
        val old: Node,
        val newAdmission: Boolean,
    )

    // Result of prepareFile, consumed on the scan thread. refreshed means the source was actually
    // read. error carries an acquisition failure. failedSkip marks a file that failed before with
    // an unchanged stamp. identityRefreshed defaults to refreshed and is only set independently on
    // the read path.
    private data class PreparedFile(
        val file: FileWork,
        val refreshed: Boolean,
        val observation: Observation?,
        val id: MediaId,
        val error: Exception? = null,
        val identityRefreshed: Boolean = refreshed,
        val failedSkip: Boolean = false,
    )

    // A cue sheet observation, kept with the position of its directory so its FILE references can
    // be resolved later.
    private data class Sheet(
        val directory: Int,
        val name: String,
        val observation: Observation,
    )

    // Holds all mutable state of one scan. acquisitionLock is a fair read/write lock: prepareFile
    // runs under the read lock, so several acquisitions can overlap, while hash runs under the
    // write lock and excludes them. partialSnapshot passes the same lock to its copy so both share
    // one exclusion domain.
    private inner class Scan(
        val roots: List<RootSpec>,
        val previous: Snapshot,
        var generation: Long,
        val options: ScanOptions,
        val cancel: Cancellation,
        val onCheckpoint: ((ScanProgress, () -> Snapshot) -> Boolean)?,
        val onObservation: ((Node, Observation) -> Unit)?,
        val onSource: ((Node, SourceProvider, SourceHandle) -> Unit)?,
        val acquisitionGuard: AcquisitionGuard,
        val acquisitionLock: ReentrantReadWriteLock = ReentrantReadWriteLock(true),
    ) {
        private val seed = previous
        /**
         * Stays DISCOVERY until all directories are listed. partialSnapshot uses it to choose the
         * retained-discovery path.
         */
        private var stage = ScanStage.DISCOVERY
        /**
         * Filled by acceptDirectory and drained by processFiles. Unchanged files are queued too,
         * because prepareFile decides whether to read them.
         */
        private val pendingFiles = mutableListOf<FileWork>()
        /**
         * The prior catalog that finish builds on. It starts as previous and is replaced by every
         * snapshot a checkpoint builds.
         */
        var catalogPrevious: Snapshot = previous
        /**
         * Positions initially match previous.nodes, so an index from the previous snapshot
         * addresses the same node. Nodes are removed by setting them to null and never by
         * deleting, and new nodes are appended. Every index-keyed set and map therefore stays
         * valid for the whole scan.
         */
        val nodes: MutableList<Node?> = previous.nodes.map<Node, Node?> { it }.toMutableList()
        /**
         * Indices observed during this scan. Nodes not in seen after discovery, or fragments not
         * in it after tables, are marked missing.
         */
        val seen = mutableSetOf<Int>()
        /**
         * Media whose identity was recomputed this scan. In that case materialize derives a new
         * fragment id instead of keeping the lineage id.
         */
        val acquired = mutableSetOf<Int>()
        /**
         * Media admitted without an id yet. acceptMedia and acceptFailure remove entries, and
         * whatever is left after processFiles is set to null.
         */
        val unidentified = mutableSetOf<Int>()
        /**
         * The current provider and handle of each node. hash needs an entry here to reopen a base,
         * and matchingBase prefers nodes that have one.
         */
        val handles = mutableMapOf<Int, Pair<SourceProvider, SourceHandle>>()
        /**
         * Tables embedded in media files, keyed by the owning media index. processTables reads
         * them.
         */
        val observations = mutableMapOf<Int, Observation>()
        /**
         * Memoized identity hashes. The key includes the stamp, so a changed file never reuses an
         * old value.
         */
        private val hashes = mutableMapOf<HashKey, MediaId>()
        /**
         * A linked map, so failures are applied in the order they were recorded when
         * partialSnapshot copies them back.
         */
        private val sourceFailures = linkedMapOf<Int, PreparedFile>()
        val sheets = mutableListOf<Sheet>()
        /**
         * Pairs of (sheet position, table position) already announced. Each ready table triggers
         * at most one checkpoint.
         */
        val announcedTables = mutableSetOf<Pair<Int, Int>>()
        val diagnostics = mutableListOf<Diagnostic>()
        /**
         * Albums declared by cue tables, and chapter expansions of single media files, both
         * produced by materialize and remapped in finish.
         */
        val explicit = mutableListOf<ExplicitAlbum>()
        val expansions = mutableListOf<ChapterExpansion>()
        /**
         * High parts of directory and cue-sheet ids already taken. newFolderId rejects random ids
         * that fall into this set.
         */
        val folderIds = previous.nodes
            .filter { it.kind == NodeKind.DIRECTORY || it.kind == NodeKind.METADATA }
            .map { it.id.hi }
            .toMutableSet()
        /**
         * Maps (parent id, file name) to a node position for every non-fragment node. It is used
         * to match listed files to existing nodes and to resolve cue references.
         */
        val physical = mutableMapOf<Pair<MediaId?, String>, Int>()

        /**
         * These counters, together with factsRevision, are reported in every ScanProgress.
         * factsRevision increases on any node change, so a listener can tell whether anything
         * moved between checkpoints.
         */
        var completedMedia = 0L
        var completedDirectories = 0L
        var completedCueSheets = 0L
        var factsRevision = 0L
        /**
         * Counts only non-cue pending files, and is fixed when acquisition starts.
         */
        private var totalMedia = 0L

        /**
         * Once processTables has run on this scan, partialSnapshot no longer materializes ready
         * tables on its copy.
         */
        var tablesStarted = false
        /**
         * Lookup indexes that exist only while processTables runs and are cleared in its finally
         * block. directory and matchingBase fall back to linear scans when they are null.
         */
        private var materializationDirectories: Map<MediaId, Int>? = null
        private var materializationMedia: Map<Long, List<Int>>? = null
        private var materializationFragments: MutableMap<Pair<MediaId?, Span?>, MutableList<Int>>? = null

        /**
         * Records a change only when the nodes differ in something other than the generation. A
         * node only re-stamped into a new generation does not count, but a change between null and
         * non-null always does.
         */
        fun changed(before: Node?, after: Node?) {
            // Life is compared only by its non-generation part.
            fun comparable(node: Node?) = node?.copy(life = node.life.copy(0L))
            if (comparable(before) != comparable(after)) factsRevision++
        }

        /**
         * Runs the whole scan. Each step relies on the state the earlier steps produced.
         */
        fun run(): Snapshot {
            // Expiring first drops nodes past ttl, so discovery never matches files to them.
            expire()
            // Fragments are left out of physical because they share their base's name and have no
            // place in the directory tree.
            nodes.indices.filter { nodes[it]?.kind != NodeKind.FRAGMENT && nodes[it] != null }
                .forEach { physical[nodes[it]!!.parentId to nodes[it]!!.name] = it }
            // Roots waiting to be listed, keyed by node position. LinkedHashMap keeps the order of
            // the specs.
            val root = LinkedHashMap<Int, DirectoryWork>()
            // Lists every queued root, and through enqueue all descendants, then empties the
            // batch. ACCESS errors become diagnostics rather than stopping the scan.
            fun discoverRoots() {
                discoverDirectories(
                    root.values.toList(),
                    options.directoryListingConcurrency,
                    cancel,
                    { path, error -> problem("ACCESS", path, error) },
                    ::acceptDirectory,
                )
                root.clear()
            }
            for (spec in roots) {
                cancel.check()
                // An existing root is matched by provider. When the spec has an identity, a stored
                // single sourceRootIdentity must equal it; a root stored without an identity can
                // still match by locator. A spec without an identity only matches roots that also
                // have none.
                var rootIndex = nodes.indexOfFirst {
                    it != null && it.isRoot && it.source?.provider == spec.provider &&
                        if (spec.identity == null) {
                            it.attributes["sourceRootIdentity"] == null &&
                                it.source?.locator == spec.locator
                        } else {
                            it.attributes["sourceRootIdentity"]?.singleOrNull() ==
                                spec.identity ||
                                it.attributes["sourceRootIdentity"] == null &&
                                it.source?.locator == spec.locator
                        }
                }
                val source = SourceInfo(spec.label, provider = spec.provider, locator = spec.locator)
                // A new root gets a folder id derived from a flag byte and either its identity or
                // its provider and locator. If the allocator supports content ids, the same spec
                // therefore yields the same id again.
                if (rootIndex < 0) {
                    val material = IdentityMaterial().bool(spec.identity != null)
                    if (spec.identity != null) {
                        material.text(spec.identity)
                    } else {
                        material.text(spec.provider)
                        material.text(spec.locator)
                    }
                    val id = newFolderId("root", material.bytes())
                    rootIndex = add(Node(NodeKind.DIRECTORY, id, source = source, life = Life(generation, 1)))
                }
                // When a second spec resolves to a root node already queued, the batch is listed
                // first. The earlier spec's handle is therefore used before this spec replaces the
                // queue entry.
                if (rootIndex in root) discoverRoots()
                // Both root-level keys are removed and then added back from the spec, so dropping
                // book or identity from a spec also clears the attribute.
                val attributes = (nodes[rootIndex]!!.attributes - "sourceRootIdentity" - "mediaKind") +
                    (
                        if (spec.book) {
                            mapOf("mediaKind" to listOf("2"))
                        } else {
                            emptyMap()
                        }
                        ) +
                    (spec.identity?.let { mapOf("sourceRootIdentity" to listOf(it)) } ?: emptyMap())
                val before = nodes[rootIndex]
                nodes[rootIndex] = nodes[rootIndex]!!.copy(source = source, attributes = attributes)
                changed(before, nodes[rootIndex])
                val provider = providers.getValue(spec.provider)
                // A root that cannot be opened is only reported. It is never queued, so its node
                // stays out of seen and is marked missing below.
                try {
                    root.put(
                        rootIndex,
                        DirectoryWork(rootIndex, provider, provider.root(spec.locator), spec.initialStat, spec.label),
                    )
                } catch (e: IOException) {
                    problem("ACCESS", spec.label, e)
                }
            }
            // Lists the roots still queued after the loop.
            discoverRoots()

            // Any directory, media, cue or failed node not listed in this scan becomes
            // unavailable. Fragments wait until tables have been rematerialized.
            nodes.indices.filter { nodes[it]?.kind != NodeKind.FRAGMENT && nodes[it] != null && it !in seen }
                .forEach(::missing)
            totalMedia = pendingFiles.count { it.hint != "cue" }.toLong()
            // The stage changes before the checkpoint, so from here on partialSnapshot builds a
            // full copy instead of the discovery snapshot.
            stage = ScanStage.ACQUISITION
            checkpoint(ScanCheckpointKind.STAGE)
            processFiles()
            // Media admitted during discovery but never accepted (placeholder id still present)
            // are dropped entirely.
            unidentified.forEach { nodes[it] = null }
            // Base media get their full identities before tables, so materialize can match
            // fragments to bases by complete id.
            resolveCollisions(mediaOnly = true)
            processTables(readyOnly = false)
            // Fragments that no table produced again in this scan become unavailable.
            nodes.indices.filter { nodes[it]?.kind == NodeKind.FRAGMENT && it !in seen }
                .forEach(::missing)
            expire()
            // The second pass includes fragments, whose low parts may need hashing through their
            // bases.
            resolveCollisions()
            // A fragment survives only if a matching base is still available media.
            nodes.indices.filter { nodes[it]?.kind == NodeKind.FRAGMENT }.forEach {
                if (matchingBase(nodes[it]!!.parentId, availableOnly = true) == null) missing(it)
            }
            expire()
            // A cancellation arriving during post-processing stops the scan before the costly
            // catalog build.
            cancel.check()
            return finish()
        }

        /**
         * Called by discoverDirectories for each listed directory. Subdirectories are handed back
         * through enqueue, and files are turned into pending FileWork.
         */
        private fun acceptDirectory(
            work: DirectoryWork,
            stat: SourceStat,
            children: List<Child>,
            enqueue: (DirectoryWork) -> Unit,
        ) {
            val parent = work.index
            val provider = work.provider
            // The parent node refreshes its own stamp and generation before its children are
            // looked at.
            val parentNode = nodes[parent]!!
            val id = parentNode.id
            nodes[parent] = parentNode.copy(
                source = parentNode.source!!.copy(
                    modified = stat.stamp.modified,
                    size = stat.stamp.size,
                ),
                life = Life(generation),
            )
            changed(parentNode, nodes[parent])
            seen += parent
            handles[parent] = provider to work.handle
            // Every child stat, not just media, feeds FilenameOrdinals. complete turns false if
            // any child could not be stat-ed.
            val sizeAttributed = mutableListOf<Pair<String, SourceStat>>()
            var complete = true
            for (child in children) {
                cancel.check()
                try {
                    // A stat included in the listing saves a separate provider call.
                    val childStat = child.stat ?: provider.stat(child.handle)
                    sizeAttributed += child.name to childStat
                    // A subdirectory is admitted, reusing a same-named directory node or creating
                    // one, and queued for listing. It never becomes a FileWork.
                    if (childStat.directory) {
                        enqueue(
                            DirectoryWork(
                                admit(parent, child.name, NodeKind.DIRECTORY),
                                provider,
                                child.handle,
                                childStat,
                                child.name,
                            ),
                        )
                        continue
                    }
                    // Only the text after the last dot counts, lowercased. "Disc.1.FLAC" gives
                    // "flac"; a name without a dot gives an empty extension.
                    val extension = child.name.substringAfterLast('.', "").lowercase()
                    // A "cue" extension always means METADATA. Otherwise a mediaCandidate value
                    // from the stat overrides the configured extension list, and anything else is
                    // ignored.
                    val kind = if (extension == "cue") {
                        NodeKind.METADATA
                    } else if (childStat.mediaCandidate ?: (extension in options.mediaExtensions)) {
                        NodeKind.MEDIA
                    } else {
                        null
                    }
                    if (kind == null) continue
                    // An existing node is reused only when it has the same kind or is a failed
                    // node. For example, a name that was a directory and is now a file is treated
                    // as new.
                    val old = physical[id to child.name]
                        ?.takeIf { nodes[it]?.kind == kind || nodes[it]?.kind == NodeKind.FAILEDL1 }
                    // The placeholder node for a new file carries MediaId(0) and a fresh Life with
                    // first argument generation.
                    val previousNode = old?.let { nodes[it]!! } ?: Node(
                        kind,
                        MediaId(0L),
                        id,
                        SourceInfo(child.name),
                        life = Life(generation, 1),
                    )
                    if (old != null) {
                        seen += old
                        // A changed stamp clears bit 0x400 and marks the node unavailable until
                        // acquisition accepts it again.
                        if (previousNode.source?.stamp != childStat.stamp) {
                            val reset = previousNode.copy(
                                identityFlags = previousNode.identityFlags and Flags.FAILEDL2.inv(),
                            )
                            nodes[old] = reset
                            changed(previousNode, reset)
                            missing(old)
                        } else if (previousNode.kind == NodeKind.FAILEDL1) {
                            nodes[old] = previousNode.copy(life = Life(generation))
                        } else {
                            // An unchanged file keeps its handle for later hashing. Its stored
                            // tables are queued again, so they are rematerialized without reading
                            // the file.
                            handles[old] = provider to child.handle
                            if (previousNode.kind == NodeKind.MEDIA &&
                                previousNode.tables.isNotEmpty()
                            ) {
                                observations[old] =
                                    Observation(emptyMap(), previousNode.tables, emptyList())
                            }
                        }
                    }
                    // Files are queued whether or not they changed; prepareFile chooses between
                    // reuse and reading.
                    pendingFiles += FileWork(
                        old ?: -1,
                        parent,
                        id,
                        child.name,
                        provider,
                        child.handle,
                        childStat.stamp,
                        extension,
                        previousNode,
                        old == null,
                    )
                } catch (e: IOException) {
                    // A failed stat reports the child and marks the listing incomplete for
                    // FilenameOrdinals.
                    problem("ACCESS", child.name, e)
                    complete = false
                }
            }
            // A null result removes the filenameSequenceSize attribute instead of keeping a stale
            // value.
            val covered = FilenameOrdinals.listedSize(sizeAttributed, complete)
            val listed = requireNotNull(nodes[parent])
            nodes[parent] = listed.copy(
                attributes = listed.attributes - "cuetree.filenameSequenceSize" +
                    (
                        covered?.let {
                            mapOf("cuetree.filenameSequenceSize" to listOf(it.toString()))
                        } ?: emptyMap()
                        ),
            )
            changed(listed, nodes[parent])
            // Every finished directory counts and offers a checkpoint, even during discovery.
            completedDirectories++
            checkpoint(ScanCheckpointKind.DIRECTORY)
        }

        /**
         * Describes a file for the acquisition guard. The same descriptor is used for mode, failed
         * and resolved calls.
         */
        private fun source(file: FileWork) = SourceAcquisition(
            provider = file.provider,
            handle = file.handle,
            stamp = file.stamp,
            parentId = file.parentId,
            name = file.name,
            hint = file.hint,
        )

        /**
         * Files are grouped by directory and shuffled only within their group, so each directory's
         * files stay together in the work order.
         */
        private fun processFiles() {
            val grouped = pendingFiles.groupBy { it.directory }.values
                .flatMap { it.shuffled() }
            // Files the guard does not allow in NORMAL mode are handled one by one on this thread,
            // before the pipeline starts.
            val normal = mutableListOf<FileWork>()
            val quarantined = mutableListOf<FileWork>()
            grouped.forEach { file ->
                if (processFilesMode(file) == AcquisitionMode.NORMAL) {
                    normal.add(file)
                } else {
                    quarantined.add(file)
                }
            }
            for (file in quarantined) {
                cancel.check()
                processFilesConsume(
                    prepareFile(
                        file,
                        cancel,
                        processFilesMode(file),
                    ),
                )
            }
            // The pipeline is sized from both settings. For example, with listing concurrency 2
            // and depth 4 the size is max(2, 4) + 2 - 1 = 5.
            val listings = options.directoryListingConcurrency
            // Workers get a Cancellation wrapping the pipeline's flag. The probe converts a
            // CancellationException from cancel.check into true, and results come back to
            // processFilesConsume.
            processOrderedPipeline(
                normal,
                Math.max(listings, options.pipelineDepth) + listings - 1,
                { try { cancel.check(); false } catch (_: CancellationException) { true } }, "CuetreeMetadata", listings,
                { file, cancelled -> prepareFile(file, Cancellation(cancelled), AcquisitionMode.NORMAL) },
            ) { prepared -> processFilesConsume(prepared) }
        }

        /**
         * A failed file with an unchanged stamp is always treated as NORMAL without asking the
         * guard, because prepareFile returns failedSkip for it without reading.
         */
        private fun processFilesMode(file: FileWork) = if (file.old.kind == NodeKind.FAILEDL1 &&
            file.old.source?.stamp == file.stamp
        ) {
            AcquisitionMode.NORMAL
        } else {
            acquisitionGuard.mode(source(file))
        }

        /**
         * Applies one prepared result to the shared state. It runs on the scan thread, separate
         * from the workers that call prepareFile.
         */
        private fun processFilesConsume(prepared: PreparedFile) {
            val file = prepared.file
            // The file is looked up again because a partial snapshot's hashing may have recorded a
            // failure for the same position meanwhile.
            val current = physical[nodes[file.directory]!!.id to file.name]
            val currentFailure = current?.let { sourceFailures[it] }
            // If a failure is already recorded with the same stamp, that failure wins and the new
            // result is discarded as failedSkip.
            val consumed = if (currentFailure != null &&
                currentFailure.file.stamp == file.stamp
            ) {
                currentFailure.copy(
                    file = currentFailure.file.copy(stamp = file.stamp),
                    error = null,
                    failedSkip = true,
                )
            } else {
                prepared
            }
            // Both real failures and skips become failed nodes, but only a real error reports a
            // diagnostic and notifies the guard.
            if (consumed.error != null || consumed.failedSkip) {
                acceptFailure(consumed)
                consumed.error?.let {
                    problem("SOURCE_FAILED", file.name, it)
                    acquisitionGuard.failed(source(file))
                }
            } else if (file.hint == "cue") {
                acceptSheet(consumed)
                announceReadyTables()
            } else {
                // An embedded table with several sections, no file references and an album or
                // title triggers its own checkpoint.
                val media = acceptMedia(consumed)
                if (observations[media]?.tables?.any { table ->
                        table.sections.size > 1 &&
                            table.sections.none { it.reference != null } &&
                            (
                                first(table.attributes, "album") != null ||
                                    first(table.attributes, "title") != null
                            )
                    } == true
                ) {
                    checkpoint(ScanCheckpointKind.EXPLICIT_TABLE)
                }
                announceReadyTables()
            }
            // Counters and guard.resolved run for every consumed file, failures included.
            if (file.hint == "cue") completedCueSheets++ else completedMedia++
            acquisitionGuard.resolved(source(file))
            checkpoint(ScanCheckpointKind.MEDIA)
        }

        /**
         * Turns a file into a FAILEDL1 node while keeping its position, and stores the failure so
         * later consumption and partial snapshots reuse it.
         */
        private fun acceptFailure(prepared: PreparedFile) {
            val file = prepared.file
            // A file without a position gets a new failed node. Its id comes from the provider's
            // bindingId; if that is null or throws, it is derived from the parent id and the name.
            val index = file.index.takeIf { it >= 0 }
                ?: add(
                    Node(
                        NodeKind.FAILEDL1,
                        MediaId(
                            runCatching { file.provider.bindingId(file.handle) }.getOrNull() ?: newFolderId(
                                "failed-source",
                                IdentityMaterial().media(nodes[file.directory]!!.id).text(file.name).bytes(),
                            ).hi,
                        ),
                        nodes[file.directory]!!.id,
                        SourceInfo(file.name),
                        life = Life(generation),
                        identityFlags = 0,
                    ),
                )
            val current = nodes[index]!!
            // The previous snapshot's node at the same position is preferred when parent and name
            // still match, so the failed node keeps the earlier id and attributes.
            val old = previous.nodes.getOrNull(index)?.takeIf {
                it.parentId == current.parentId && it.name == current.name
            } ?: current
            val failed = old.copy(
                kind = NodeKind.FAILEDL1,
                id = if (file.newAdmission && file.index >= 0 && current.kind != NodeKind.FAILEDL1) {
                    MediaId(
                        file.provider.bindingId(file.handle) ?: newFolderId(
                            "failed-source",
                            IdentityMaterial().media(nodes[file.directory]!!.id).text(file.name).bytes(),
                        ).hi,
                    )
                } else {
                    old.id
                },
                source = old.source!!.copy(
                    modified = file.stamp.modified,
                    size = file.stamp.size,
                ),
                life = Life(generation),
                identityFlags = if (file.newAdmission) 0 else old.identityFlags and Flags.FAILEDL2.inv(),
            )
            nodes[index] = failed
            changed(old, failed)
            // The failed node leaves unidentified, handles and observations, so neither hashing
            // nor table materialization uses it.
            physical[failed.parentId to failed.name] = index
            unidentified -= index
            seen += index
            handles.remove(index)
            observations.remove(index)
            // The failure is stored with its resolved position, so a later replay through
            // acceptFailure targets the same node.
            sourceFailures[index] = prepared.copy(file = file.copy(index = index))
        }

        /**
         * Runs on pipeline workers under the read lock. It reads only the FileWork, options and
         * the injected reader, identity and guard, and returns a PreparedFile instead of changing
         * scan state.
         */
        fun prepareFile(file: FileWork, cancellation: Cancellation, mode: AcquisitionMode): PreparedFile {
            return acquisitionLock.read {
                cancellation.check()
                val old = file.old
                // A file that failed before and still has the same stamp is never reopened.
                if (old.kind == NodeKind.FAILEDL1 &&
                    old.source?.stamp == file.stamp
                ) {
                    return PreparedFile(
                        file,
                        false,
                        null,
                        old.id,
                        failedSkip = true,
                    )
                }
                // In quarantine the file is not read at all. The result is a failure, which
                // acceptFailure turns into a FAILEDL1 node.
                if (mode == AcquisitionMode.QUARANTINE) {
                    return PreparedFile(
                        file,
                        false,
                        null,
                        old.id,
                        IOException("Repeated Indexer termination during isolated L1 acquisition"),
                    )
                }
                // Reading is skipped only when the stamp is unchanged, the file is not new, and
                // either the media already has a mediaId or the file is a cue sheet. forceRefresh
                // overrides all of this.
                val refresh = options.forceRefresh ||
                    !(
                        old.source?.stamp == file.stamp && !file.newAdmission &&
                            (old.mediaId != null || file.hint == "cue")
                        )
                if (!refresh) {
                    return PreparedFile(
                        file,
                        false,
                        if (file.hint ==
                            "cue"
                        ) {
                            // An unchanged cue sheet reuses the tables stored on its node.
                            Observation(emptyMap(), old.tables, emptyList())
                        } else {
                            null
                        },
                        old.id,
                    )
                }
                val acquisition = source(file)
                try {
                    // The guard wraps the whole open-and-read step. The same cached input is
                    // passed to metadata.acquire and, when needed, to identity.low.
                    acquisitionGuard.acquire(acquisition, mode, cancellation) {
                        file.provider.open(file.handle).use { open ->
                            val input = CachedMediaInput(open)
                            val observed = metadata.acquire(
                                input,
                                file.hint,
                                cancellation,
                                if (file.hint != "cue" && refresh) {
                                    { source -> identity.high(source, null, cancellation) }
                                } else {
                                    null
                                },
                            )
                            // Only media request a high identity component through the callback;
                            // cue sheets keep their old id.
                            val result = observed.observation
                            // The low part is computed now only when the high part is unchanged
                            // and the old node already had a low part. Otherwise it stays null and
                            // resolveCollisions computes it if needed.
                            val id = if (file.hint != "cue" && refresh) {
                                val high = requireNotNull(observed.high)
                                MediaId(
                                    high,
                                    if (!file.newAdmission && old.id.hi == high &&
                                        old.id.lo != null
                                    ) {
                                        identity.low(input, null, cancellation)
                                    } else {
                                        null
                                    },
                                )
                            } else {
                                old.id
                            }
                            PreparedFile(file, true, result, id, identityRefreshed = refresh)
                        }
                    }
                } catch (e: SourceAcquisitionFailure) {
                    // Only SourceAcquisitionFailure becomes a failed result; any other exception
                    // propagates out of the pipeline.
                    PreparedFile(file, true, null, old.id, e)
                }
            }
        }

        /**
         * Stores an acquired media result on its node and returns the node position. New files are
         * admitted here, which also assigns their physical entry.
         */
        fun acceptMedia(prepared: PreparedFile): Int {
            val file = prepared.file
            val index = file.index.takeIf { it >= 0 }
                ?: admit(file.directory, file.name, NodeKind.MEDIA)
            val old = nodes[index]!!
            val result = prepared.observation
            val id = prepared.id
            // Without a fresh observation, the node keeps its previous tables.
            val tables = result?.tables ?: old.tables
            // After a refresh, bit 4 is dropped when a low part exists and either the old node
            // lacked bit 4 or the high or low part changed; otherwise bit 4 is set. Example: old
            // flags 4 with the same high and low give 4.
            val identityFlags = if (prepared.identityRefreshed) {
                if (id.lo != null &&
                    (
                        (old.identityFlags and Flags.SHRT) == 0 || old.id.hi != id.hi ||
                            old.id.lo != null && old.id.lo != id.lo
                        )
                ) {
                    0
                } else {
                    Flags.SHRT
                }
            } else {
                old.identityFlags
            }
            nodes[index] = old.copy(
                kind = NodeKind.MEDIA,
                id = id,
                source = old.source!!.copy(
                    modified = file.stamp.modified,
                    size = file.stamp.size,
                ),
                attributes = result?.attributes?.normalizeAttributes() ?: old.attributes,
                life = Life(generation),
                // Bit 0x400 carries over only while the source stamp is unchanged.
                identityFlags = identityFlags or if (old.source?.stamp == file.stamp) {
                    old.identityFlags and Flags.FAILEDL2
                } else {
                    0
                },
                tables = tables,
                sourceEvidence = result?.sourceEvidence ?: old.sourceEvidence,
            )
            changed(old, nodes[index])
            // Tables, or a previously set bit 2, always bump the revision, even when the node
            // itself compares equal.
            if (tables.isNotEmpty() || (old.identityFlags and 2) != 0) factsRevision++
            unidentified -= index
            // Tables are recorded for processTables whether or not the file was read again.
            if (tables.isNotEmpty()) observations[index] = Observation(emptyMap(), tables, emptyList())
            result?.let {
                diagnostics += it.diagnostics
                // Listeners see observations only for files actually read in this scan.
                if (prepared.refreshed) onObservation?.invoke(requireNotNull(nodes[index]), it)
            }
            // Only re-identified media go into acquired, which makes their fragments derive new
            // ids instead of inheriting lineage ids.
            if (prepared.identityRefreshed) acquired += index
            seen += index
            handles[index] = file.provider to file.handle
            // onSource fires for every accepted media, including unchanged ones.
            onSource?.invoke(requireNotNull(nodes[index]), file.provider, file.handle)
            return index
        }

        /**
         * Offers a checkpoint to the callback. The snapshot is built lazily, only when the
         * callback calls the supplier, and at most once per checkpoint.
         */
        fun checkpoint(kind: ScanCheckpointKind) {
            var snapshot: Snapshot? = null
            // The callback returns true to publish. An IOException it throws is rethrown as
            // IllegalStateException, so it stops the scan.
            val published = try {
                onCheckpoint?.invoke(
                    ScanProgress(
                        completedMedia,
                        completedDirectories,
                        completedCueSheets,
                        kind,
                        factsRevision,
                        stage,
                        totalMedia,
                    ),
                ) { requireNotNull(snapshot ?: partialSnapshot().also { snapshot = it }) } == true
            } catch (cause: IOException) {
                throw IllegalStateException("Checkpoint publication failed", cause)
            }
            // A published snapshot becomes the catalog basis, and the generation moves on, so
            // everything observed afterwards is newer than what was published.
            if (published) {
                require(snapshot != null) { "A successful checkpoint must request its snapshot" }
                catalogPrevious = requireNotNull(snapshot)
                // The increment is refused at Long.MAX_VALUE instead of overflowing.
                require(generation < Long.MAX_VALUE) { "Observation generation exhausted" }
                generation++
            } else {
                // An unpublished snapshot that was built still becomes the catalog basis for later
                // checkpoints and for finish.
                snapshot?.let { catalogPrevious = it }
            }
        }

        /**
         * Records a cue sheet node and keeps its observation for later materialization. Flags are
         * always reset to 0, because sheets take part in no identity collisions.
         */
        fun acceptSheet(prepared: PreparedFile) {
            val file = prepared.file
            val index = file.index.takeIf { it >= 0 }
                ?: admit(file.directory, file.name, NodeKind.METADATA)
            val old = nodes[index]!!
            val result = requireNotNull(prepared.observation)
            nodes[index] = old.copy(
                kind = NodeKind.METADATA,
                source = old.source!!.copy(
                    modified = file.stamp.modified,
                    size = file.stamp.size,
                ),
                life = Life(generation),
                identityFlags = 0,
                tables = result.tables,
            )
            changed(old, nodes[index])
            seen += index
            sheets += Sheet(file.directory, file.name, result)
            if (result.tables.isNotEmpty()) factsRevision++
        }

        /**
         * A table is ready when it has at least two sections and every section references media
         * that was seen, identified and is available. One section without a reference, or an
         * unresolvable path, makes it not ready.
         */
        fun tableReady(sheet: Sheet, table: TableObservation): Boolean {
            if (table.sections.size <= 1) return false
            return table.sections.all { section ->
                val path = section.reference ?: return false
                val index = try {
                    reference(sheet.directory, path)
                } catch (_: IOException) {
                    return false
                }
                (index in seen && index !in unidentified) &&
                    nodes[index]?.life?.available == true
            }
        }

        fun announceReadyTables() {
            // Every sheet is checked on each call, because a table becomes ready only once its
            // last referenced media is accepted.
            sheets.withIndex().forEach { sheetWork ->
                sheetWork.value.observation.tables.forEachIndexed { tableIndex, table ->
                    if (tableReady(sheetWork.value, table) &&
                        announcedTables.add(sheetWork.index to tableIndex)
                    ) {
                        // announcedTables.add returns false for a table already announced, so a
                        // table bumps the revision and checkpoints only once.
                        factsRevision++
                        checkpoint(ScanCheckpointKind.EXPLICIT_TABLE)
                    }
                }
            }
        }

        /**
         * Builds the snapshot that a checkpoint publishes, without disturbing this scan's own
         * nodes.
         */
        fun partialSnapshot(): Snapshot {
            // During discovery no acquisition has happened yet, so a lighter snapshot is built
            // from the retained nodes.
            if (stage == ScanStage.DISCOVERY) return retainedDiscoverySnapshot()
            // The copy has no callbacks, so the post-processing it runs cannot trigger nested
            // checkpoints. It shares acquisitionLock, so its hashing still excludes running
            // acquisitions.
            val partial = Scan(
                roots, previous, generation, options, cancel,
                null, null, null, acquisitionGuard, acquisitionLock,
            )
            partial.catalogPrevious = catalogPrevious
            // The copy starts from previous.nodes and is then overwritten with the current nodes,
            // so positions stay aligned with this scan.
            partial.nodes.clear()
            partial.nodes += nodes
            partial.seen += seen
            partial.acquired += acquired
            partial.unidentified += unidentified
            partial.handles += handles
            partial.observations += observations
            partial.hashes += hashes
            partial.sourceFailures += sourceFailures
            partial.sheets += sheets
            partial.diagnostics += diagnostics
            partial.explicit += explicit
            partial.expansions += expansions
            partial.folderIds += folderIds
            partial.physical += physical
            // These steps mirror the end of run, but apply only to tables that are already ready,
            // and only if tables have not yet been processed here.
            partial.resolveCollisions(mediaOnly = true)
            if (!tablesStarted) partial.processTables(readyOnly = true)
            partial.resolveCollisions()
            partial.nodes.indices.filter { partial.nodes[it]?.kind == NodeKind.FRAGMENT }
                .forEach { index ->
                    if (partial.matchingBase(
                            partial.nodes[index]!!.parentId,
                            availableOnly = true,
                        ) == null
                    ) {
                        partial.missing(index)
                    }
                }
            // Hashes computed by the copy are kept for this scan. Failures the copy found while
            // hashing are applied back, and the copy's node then replaces the one acceptFailure
            // wrote.
            return partial.finish().also { snapshot ->
                hashes += partial.hashes
                partial.sourceFailures.forEach { (index, failure) ->
                    if (index !in sourceFailures) {
                        acceptFailure(failure)
                        nodes[index] = partial.nodes[index]
                    }
                }
            }
        }

        /**
         * Snapshot used during discovery. It keeps the previous catalog and only recomputes
         * positions and availability, without running CatalogBuilder.
         */
        private fun retainedDiscoverySnapshot(): Snapshot {
            // Positions are compacted over non-null nodes. With nodes [A, null, B], presentIndices
            // maps 0 to 0 and 2 to 1.
            val present = nodes.indices.filter { nodes[it] != null }
            val presentIndices = present.withIndex().associate { (position, index) ->
                index to position
            }
            var instant = Snapshot(
                generation,
                identity.scheme,
                present.map { nodes[it]!! },
                metadataRevision = options.metadataRevision ?: previous.metadataRevision,
            )
            // A fragment whose parent is unavailable is marked unobserved in this generation.
            instant = instant.copy(
                nodes = instant.nodes.map { node ->
                    if (node.kind == NodeKind.FRAGMENT &&
                        !instant.available(requireNotNull(node.parentId))
                    ) {
                        node.copy(life = node.life.observe(false, generation))
                    } else {
                        node
                    }
                },
            )
            // Album sources are remapped to compacted positions and sources of dropped nodes are
            // removed. Tracks and life are then recomputed from them.
            val albums = previous.albums.map { album ->
                val sources = album.sources.mapNotNull { presentIndices[it] }
                val tracks = orderedAlbumTrackIds(instant.nodes, sources)
                // A singles album with no tracks stays available.
                val available = tracks.any { instant.available(it) } ||
                    album.kind == AlbumKind.SINGLES && tracks.isEmpty()
                album.copy(
                    tracks = tracks,
                    sources = sources,
                    life = album.life.referenced(sources.isNotEmpty(), available, generation),
                )
            }
            // Artists and genres are available when any of their albums is available, and
            // referenced while they list any album.
            val albumById = albums.associateBy(Album::id)
            fun available(identities: List<Long>) =
                identities.any { albumById[it]?.life?.available == true }
            instant = instant.copy(
                albums = albums,
                artists = previous.artists.map { artist ->
                    artist.copy(
                        life = artist.life.referenced(
                            artist.albums.isNotEmpty(),
                            available(artist.albums),
                            generation,
                        ),
                    )
                },
                genres = previous.genres.map { genre ->
                    genre.copy(
                        life = genre.life.referenced(
                            genre.albums.isNotEmpty(),
                            available(genre.albums),
                            generation,
                        ),
                    )
                },
            )
            // withAttributes is applied with the original previous snapshot before validation and
            // ordering.
            instant = withAttributes(instant, previous, ttl)
            // Validation runs both before and after ordering.
            return instant.also { it.validate() }.ordered()
                .also { it.validate() }
        }

        /**
         * Turns embedded and cue-sheet tables into fragments and album records. Lookup maps are
         * built once for the pass.
         */
        fun processTables(readyOnly: Boolean = false) {
            tablesStarted = true
            // Base-identity nodes are grouped by high part, directories are keyed by id, and
            // fragments are keyed by (base id, span).
            materializationMedia = nodes.indices
                .filter { nodes[it]?.baseIdentity == true }.groupBy { nodes[it]!!.id.hi }
            materializationDirectories = nodes.indices
                .filter { nodes[it]?.kind == NodeKind.DIRECTORY }
                .associateBy { nodes[it]!!.id }
            materializationFragments = nodes.indices
                .filter { nodes[it]?.kind == NodeKind.FRAGMENT }
                .groupBy { nodes[it]!!.parentId to nodes[it]!!.span }
                .mapValues { it.value.toMutableList() }
                .toMutableMap()
            try {
                // Embedded tables are handled first, with the media itself as owner. Media whose
                // directory can no longer be found are skipped.
                for ((index, observation) in observations.toList()) {
                    val node = nodes[index] ?: continue
                    val parent = directory(node.parentId) ?: continue
                    for (table in observation.tables) {
                        materialize(parent, node.name, index, table)
                    }
                }
                for (sheet in sheets) {
                    cancel.check()
                    try {
                        diagnostics += sheet.observation.diagnostics
                        for (table in sheet.observation.tables) {
                            // In readyOnly mode, tables that would fail on unavailable references
                            // are not attempted.
                            if (readyOnly && !tableReady(sheet, table)) continue
                            materialize(sheet.directory, sheet.name, -1, table)
                        }
                    } catch (e: IOException) {
                        problem("STRUCTURE_ACCESS", sheet.name, e)
                    }
                }
            } finally {
                // The maps are cleared even on cancellation, so later lookups never use a stale
                // index.
                materializationMedia = null
                materializationFragments = null
                materializationDirectories = null
            }
        }

        /**
         * Materializes one table into fragment nodes, then records an ExplicitAlbum or a
         * ChapterExpansion. An owner of -1 means an external cue sheet.
         */
        fun materialize(
            directory: Int,
            name: String,
            owner: Int,
            table: TableObservation,
        ) {
            try {
                require(table.sections.size > 1)
                // A section's media is its reference resolved from the directory, or the owning
                // media for embedded tables. Otherwise an IOException ends the table.
                val referenced = table.sections.map { section ->
                    cancel.check()
                    section.reference?.let { reference(directory, it) }
                        ?: owner.takeIf { it >= 0 }
                        ?: throw IOException("External sheet omitted its FILE")
                }
                // Invalid bounds are reported as INVALID_STRUCTURE, and the table then adds no
                // fragments.
                val spanResult = try {
                    fragmentBounds(table.sections, referenced, cancel)
                } catch (error: IllegalArgumentException) {
                    problem("INVALID_STRUCTURE", name, error)
                    return
                }
                // Tracks fragments already claimed by earlier sections, so two identical sections
                // cannot share one node.
                val used = mutableSetOf<Int>()
                val prepared = table.sections.mapIndexed { position, section ->
                    cancel.check()
                    val span = spanResult[position]
                    // The base must resolve to available media with a matching id; otherwise the
                    // whole table is abandoned.
                    val base = nodes[referenced[position]] ?: throw IOException("Missing referenced media")
                    val baseIndex = matchingBase(base.id, availableOnly = true)
                        ?: throw IOException("Referenced media unavailable")
                    val baseId = nodes[baseIndex]!!.id
                    // Attributes are layered: base, then table, then section, all without RIFF
                    // feature keys. Fragment numbering is added last, so the third of five
                    // sections gets fragment "3" and totalFragments "5".
                    val attributes = (base.attributes - RIFF_FEATURE_ATTRIBUTES)
                        .overlaidBy(table.attributes - RIFF_FEATURE_ATTRIBUTES)
                        .overlaidBy(section.attributes)
                        .normalizeAttributes() + mapOf(
                        "fragment" to listOf((position + 1).toString()),
                        "totalFragments" to listOf(table.sections.size.toString()),
                    )
                    // Earlier fragments of the same base and span are the candidates for reuse and
                    // for lineage.
                    val candidates = materializationFragments?.get(baseId to span).orEmpty()
                        .filter { nodes[it] != null }
                    // A fragment is reused only if no section claimed it in this scan and its
                    // attributes are identical.
                    val old = candidates.firstOrNull { index ->
                        index !in seen && index !in used &&
                            nodes[index]!!.attributes == attributes
                    }?.also(used::add)
                    val lineage = candidates.firstOrNull()?.let { nodes[it] }
                    // The lineage id is kept unless the base was re-identified this scan. In that
                    // case a new high part is hashed from the base and span.
                    val id = if (lineage != null && baseIndex !in acquired) {
                        lineage.id
                    } else {
                        hash(baseIndex, span, false)
                    }
                    // Flags are 0 only when the id has a low part and the lineage lacked bit 4;
                    // every other case gives 4.
                    val flags = if (
                        id.lo != null && lineage != null &&
                        (lineage.identityFlags and Flags.SHRT) == 0
                    ) {
                        0
                    } else {
                        Flags.SHRT
                    }
                    old to Node(
                        NodeKind.FRAGMENT,
                        id,
                        baseId,
                        span = span,
                        attributes = attributes,
                        life = Life(generation),
                        identityFlags = flags,
                    )
                }
                // New fragments are appended and also added to the lookup map, so later tables in
                // the same pass can find them.
                val fragments = prepared.map { (old, node) ->
                    val index = old ?: add(node)
                    nodes[index] = node
                    materializationFragments?.getOrPut(node.parentId to node.span, ::mutableListOf)
                        ?.let { if (index !in it) it += index }
                    seen += index
                    index
                }
                // The album inherits the table's own attributes, plus a fixed set of keys shared
                // by every referenced base.
                val inheritedShared = table.attributes.normalizeAttributes()
                val baseAttributes = referenced.mapNotNull { index -> nodes.getOrNull(index)?.attributes }
                // A key is kept only when all bases agree. Two bases with different artists drop
                // artist, but keep album if both share it.
                val inherited = baseAttributes.firstOrNull().orEmpty().filterTo(mutableMapOf()) { (key, value) ->
                    key in setOf("album", "albumArtist", "artist", "year", "genre", "genreId", "mediaKind") &&
                        baseAttributes.all { it[key] == value }
                }
                // The fallback title is the owner's album or title for embedded tables; for sheets
                // it is the shared album or the directory name.
                val fallbackTitle = if (owner >= 0) {
                    nodes[owner]?.attributes?.let {
                        first(it, "album") ?: first(it, "title")
                    }
                } else {
                    first(inherited, "album") ?: nodes[directory]?.name
                }
                // The fallback title is written as album only when the table itself names neither
                // album nor title.
                val implicitTitle = fallbackTitle != null &&
                    first(inheritedShared, "album") == null &&
                    first(inheritedShared, "title") == null
                // Title precedence: table album, table title, fallback, and finally the literal
                // "[[UNTITLED]]".
                val albumTitle = first(inheritedShared, "album") ?: first(inheritedShared, "title")
                    ?: fallbackTitle ?: "[[UNTITLED]]"
                val explicitAttributes = if (implicitTitle) {
                    inherited.overlaidBy(inheritedShared) + ("album" to listOf(requireNotNull(fallbackTitle)))
                } else {
                    inherited.overlaidBy(inheritedShared)
                }
                // An embedded table with no file references and no album or title of its own
                // becomes a chapter expansion of its media; everything else becomes an explicit
                // album.
                if (owner >= 0 && table.sections.all { it.reference == null } &&
                    first(inheritedShared, "album") == null && first(inheritedShared, "title") == null
                ) {
                    expansions += ChapterExpansion(owner, fragments, albumTitle, explicitAttributes)
                } else {
                    explicit += ExplicitAlbum(fragments, albumTitle, explicitAttributes)
                }
            } catch (e: IOException) {
                // An IOException reports the table, but fragments already added in this call stay.
                problem("STRUCTURE_ACCESS", name, e)
            }
        }

        /**
         * Resolves a cue FILE path relative to a directory node, walking the physical index one
         * component at a time.
         */
        @Throws(IOException::class)
        fun reference(directory: Int, path: String): Int {
            // Paths starting with "/" or a drive letter such as "C:" are rejected.
            if (path.startsWith("/") || Regex("^[A-Za-z]:").containsMatchIn(path)) {
                throw IOException("Absolute CUE reference is not admitted")
            }
            var current = directory
            // Backslashes count as separators, and empty and "." components are dropped.
            // "..\\disc2\\01.flac" yields "..", "disc2" and "01.flac".
            val components = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
            if (components.isEmpty()) throw IOException("Empty reference")
            components.forEach { component ->
                val node = nodes[current] ?: throw IOException("Missing reference component")
                current = if (component == "..") {
                    // ".." moves to the parent directory. At a root, whose parent is not a
                    // directory node, this fails.
                    this.directory(node.parentId) ?: throw IOException("Reference escapes root")
                } else {
                    physical[node.id to component] ?: throw IOException("Reference is not indexed: $component")
                }
            }
            // The final component must be media; a reference to a directory or cue sheet fails.
            if (nodes[current]?.kind != NodeKind.MEDIA) throw IOException("Reference is not media")
            return current
        }

        /**
         * Allocates a folder id. A content-derived id is used whenever the allocator gives one;
         * otherwise random ids are drawn.
         */
        fun newFolderId(domain: String, material: ByteArray): MediaId {
            ids.contentId(domain, material)?.let { id ->
                folderIds += id
                return MediaId(id)
            }
            // Up to 100 random ids are tried, and each must be new to folderIds.
            repeat(100) {
                val id = ids.next()
                if (folderIds.add(id)) return MediaId(id)
            }
            error("ID allocator repeatedly returned existing Folder IDs")
        }

        /**
         * Computes one identity component for a base, or for a fragment when span is given. The
         * result is memoized by position, stamp, span and low flag.
         */
        @Throws(IOException::class)
        fun hash(base: Int, span: Span?, low: Boolean): MediaId {
            // Identity hashing runs under the write lock, excluding concurrent metadata acquisition.
            return acquisitionLock.write {
                // Hashing needs a current handle and an admitted stamp. Either missing gives an
                // IOException that callers report.
                val (provider, handle) = handles[base] ?: throw IOException("No current source handle")
                val stamp = nodes[base]?.source?.stamp ?: throw IOException("Base media is no longer admitted")
                val key = HashKey(base, stamp, span, low)
                hashes[key]?.let {
                    cancel.check()
                    return it
                }
                // For fragments, the component is first derived from the base id. The low variant
                // needs the base low part and computes it recursively when missing; the write lock
                // is reentrant, so the nested call can take it again.
                if (span != null) {
                    val baseId = requireNotNull(nodes[base]).id
                    val high = identity.fragmentComponent(baseId.hi, span, false, cancel)
                    if (high != null) {
                        val complete = if (low) {
                            requireNotNull(
                                identity.fragmentComponent(
                                    baseId.lo ?: hash(base, null, true).hi,
                                    span,
                                    true,
                                    cancel,
                                ),
                            )
                        } else {
                            high
                        }
                        return MediaId(complete).also { hashes[key] = it }
                    }
                }
                // If no derivation applies, the source is reopened and hashed directly.
                val node = requireNotNull(nodes[base])
                // A FileWork is rebuilt so that a failure can be recorded through acceptFailure
                // like any acquisition failure.
                val work = FileWork(
                    index = base,
                    directory = requireNotNull(directory(node.parentId)),
                    parentId = requireNotNull(node.parentId),
                    name = node.name,
                    provider = provider,
                    handle = handle,
                    stamp = stamp,
                    hint = node.name.substringAfterLast('.', "").lowercase(),
                    old = node,
                    newAdmission = base >= previous.nodes.size,
                )
                val source = source(work)
                try {
                    try {
                        // The guard is asked for a mode again here, so quarantine rules also apply
                        // to identity reads.
                        acquisitionGuard.acquire(source, acquisitionGuard.mode(source), cancel) {
                            provider.open(handle).use { stream ->
                                val result = if (low) {
                                    identity.low(stream, span, cancel)
                                } else {
                                    identity.high(stream, span, cancel)
                                }
                                MediaId(result).also { hashes[key] = it }
                            }
                        }
                    } catch (cause: SourceAcquisitionFailure) {
                        // A failure turns the base into a FAILEDL1 node and is rethrown to the
                        // caller.
                        acceptFailure(PreparedFile(work, true, null, node.id, cause))
                        acquisitionGuard.failed(source)
                        throw cause
                    }
                } finally {
                    // resolved is called on every path, so the guard always sees the attempt
                    // finish.
                    acquisitionGuard.resolved(source)
                }
            }
        }

        /**
         * Finds the node acting as base for a fragment id. With availableOnly, only available
         * MEDIA nodes qualify.
         */
        fun matchingBase(
            id: MediaId?,
            availableOnly: Boolean = false,
        ): Int? {
            if (id == null) return null
            // While processTables runs, only nodes with the same high part are considered;
            // otherwise all positions are scanned.
            val candidates = materializationMedia?.get(id.hi) ?: nodes.indices.toList()
            val matches = candidates.filter { index ->
                val node = nodes[index]
                node != null && node.baseIdentity &&
                    (!availableOnly || node.kind == NodeKind.MEDIA) &&
                    index !in unidentified && IdOrder.matches(node.id, node.flags, id)
            }
            // Preference order: available with a current handle, then available, then, unless
            // availableOnly, any match.
            return matches.firstOrNull { nodes[it]!!.life.available && it in handles }
                ?: matches.firstOrNull { nodes[it]!!.life.available }
                ?: if (availableOnly) {
                    null
                } else {
                    matches.firstOrNull()
                }
        }

        /**
         * Appends a node; its position is the new last index, so existing positions never shift.
         */
        fun add(node: Node): Int {
            nodes += node
            factsRevision++
            return nodes.lastIndex
        }

        /**
         * Returns the node for a name under a parent. An existing node of another kind is set to
         * null and a new one is created.
         */
        fun admit(parent: Int, name: String, kind: NodeKind): Int {
            val parentId = nodes[parent]!!.id
            physical[parentId to name]?.let { index ->
                if (nodes[index]?.kind == kind) return index
                nodes[index] = null
                expire()
            }
            return add(
                Node(
                    kind,
                    if (kind == NodeKind.DIRECTORY || kind == NodeKind.METADATA) {
                        newFolderId(
                            if (kind == NodeKind.DIRECTORY) "directory" else "metadata",
                            IdentityMaterial().media(parentId).text(name).bytes(),
                        )
                    } else {
                        // Media start with the placeholder id and are unidentified until
                        // acceptMedia or acceptFailure handles them.
                        MediaId(0L)
                    },
                    parentId,
                    SourceInfo(name),
                    life = Life(generation, 1),
                ),
            ).also {
                if (kind == NodeKind.MEDIA) unidentified += it
                physical[parentId to name] = it
            }
        }

        /**
         * The message falls back to the exception's simple class name when it has none.
         */
        fun problem(code: String, name: String, e: Exception) {
            diagnostics += Diagnostic(code, name, e.message ?: e::class.java.simpleName)
        }

        /**
         * Marks a node unobserved in the current generation. A null position is ignored.
         */
        fun missing(index: Int) {
            val node = nodes[index]
            if (node != null) {
                nodes[index] = node.copy(life = node.life.observe(false, generation))
                changed(node, nodes[index])
            }
        }

        fun directory(id: MediaId?): Int? {
            if (id == null) return null
            // Uses the processTables index when present; otherwise scans for a directory with that
            // id.
            materializationDirectories?.get(id)?.let { return it }
            return nodes.indices.firstOrNull { index ->
                nodes[index]?.kind == NodeKind.DIRECTORY &&
                    nodes[index]?.id == id
            }
        }

        fun expire() {
            val before = nodes.toList()
            expireNodes(nodes, generation, ttl)
            // expireNodes changes the list in place, so a copy taken beforehand detects whether
            // anything expired.
            if (before != nodes) factsRevision++
        }

        /**
         * Groups nodes by high id part and makes every colliding group distinguishable by low
         * parts. It then rewrites bits 2 and 4 of their flags.
         */
        fun resolveCollisions(mediaOnly: Boolean = false) {
            nodes.indices.filter { nodes[it]?.mediaId != null && (!mediaOnly || nodes[it]?.baseIdentity == true) }
                .groupBy { nodes[it]!!.id.hi }
                .forEach { (high, group) ->
                    cancel.check()
                    // A lone node without a low part needs no hashing. It gets bit 4 set and bit 2
                    // cleared.
                    if (group.size == 1 && nodes[group[0]]!!.id.lo == null) {
                        nodes[group[0]] = nodes[group[0]]!!.copy(
                            identityFlags = nodes[group[0]]!!.identityFlags and 2.inv() or Flags.SHRT,
                        )
                        return@forEach
                    }
                    // The preferred node is the first with bit 4 set: a node from the previous
                    // snapshot first, then one without a low part, then any.
                    val old = group.firstOrNull {
                        it < previous.nodes.size &&
                            (nodes[it]!!.identityFlags and Flags.SHRT) != 0
                    } ?: group.firstOrNull {
                        nodes[it]!!.id.lo == null &&
                            (nodes[it]!!.identityFlags and Flags.SHRT) != 0
                    } ?: group.firstOrNull {
                        (nodes[it]!!.identityFlags and Flags.SHRT) != 0
                    }
                    group.forEach { index ->
                        val node = nodes[index]!!
                        // Playable nodes without a low part get one. Fragments hash through their
                        // available base.
                        if (node.id.lo == null && node.playable) {
                            try {
                                val baseIndex = if (node.kind == NodeKind.FRAGMENT) {
                                    matchingBase(node.parentId, availableOnly = true) ?: throw IOException("No accessible base")
                                } else {
                                    index
                                }
                                val id = node.id.copy(lo = hash(baseIndex, node.span, true).hi)
                                nodes[index] = node.copy(id = id)
                                // When the preferred media's id gains a low part, fragments that
                                // pointed to its old id are re-parented to the new one.
                                if (node.kind == NodeKind.MEDIA && old == index) {
                                    nodes.indices.forEach { fragment ->
                                        nodes[fragment]?.let {
                                            if (it.kind == NodeKind.FRAGMENT && it.parentId == node.id) {
                                                nodes[fragment] = it.copy(parentId = id)
                                            }
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                problem("IDENTITY_ACCESS", node.name, e)
                                if (nodes[index]?.kind != NodeKind.FAILEDL1) {
                                    // When hashing fails, a node new in this scan that is not the
                                    // preferred one is dropped; any other node is only marked
                                    // missing. Failed nodes stay as they are.
                                    if (index >= previous.nodes.size && old != index) {
                                        nodes[index] = null
                                    } else {
                                        missing(index)
                                    }
                                }
                            }
                        }
                    }
                    // Only nodes still present and still under this high part take part in the
                    // flag rewrite.
                    val complete = group
                        .filter { nodes[it]?.mediaId != null && nodes[it]!!.id.hi == high }
                    val best = if (old != null) {
                        val selected = nodes[old]
                        // A preferred node that is new and already has a low part is replaced by
                        // the result of equivalentOccurrence over the group.
                        if (old >= previous.nodes.size && selected?.id?.lo != null) {
                            nodes.equivalentOccurrence(complete, selected)
                        } else {
                            old
                        }
                    } else {
                        null
                    }
                    // Bit 2 is set on every member while any member still lacks a low part.
                    val deferredHigh = complete.any { nodes[it]!!.id.lo == null }
                    // Bit 4 stays only on the chosen node and on nodes without a low part.
                    // Example: two new media sharing a high part, both hashed, neither with bit 4:
                    // best is null and both end with bit 4 cleared.
                    complete.forEach {
                        nodes[it] = nodes[it]!!.let { node ->
                            node.copy(
                                identityFlags = (node.identityFlags and 6.inv()) or
                                    (if (deferredHigh) 2 else 0) or
                                    (
                                        if (it != best && node.id.lo != null) {
                                            0
                                        } else {
                                            Flags.SHRT
                                        }
                                    ),
                            )
                        }
                    }
                }
        }

        /**
         * Compacts the nodes, maps the prior catalog onto the new positions, and builds the final
         * snapshot through CatalogBuilder.
         */
        fun finish(): Snapshot {
            // Identifies the same node occurrence across snapshots when positions differ.
            fun occurrenceKey(node: Node): List<Any?> = listOf(
                node.kind,
                node.id,
                node.parentId,
                node.source?.name,
                node.source?.provider,
                node.source?.locator,
                node.span,
                node.attributes,
            )
            // Null entries are removed. presentIndices maps each original position to its
            // compacted position.
            val present = nodes.indices.filter { nodes[it] != null }
            val presentIndices = present.withIndex().associate { (position, index) ->
                index to position
            }
            val presentNodes = present.map { nodes[it]!! }
            val currentByOccurrence = present.groupBy { occurrenceKey(nodes[it]!!) }
            // When catalogPrevious is still previous, positions match directly. Otherwise nodes of
            // a checkpoint snapshot are found by occurrence key, and unmatched ones map to null.
            val previousToCurrent = catalogPrevious.nodes.indices.associateWith { index ->
                if (catalogPrevious === previous) {
                    index
                } else {
                    currentByOccurrence[occurrenceKey(catalogPrevious.nodes[index])]?.firstOrNull()
                }
            }
            val previousCurrent = catalogPrevious
            // Album sources whose nodes are gone are dropped; the rest are moved to compacted
            // positions.
            val usablePrevious = previousCurrent.copy(
                albums = previousCurrent.albums.map { album ->
                    album.copy(sources = album.sources.mapNotNull { source ->
                        previousToCurrent[source]?.let { presentIndices[it] }
                    })
                },
            )
            // Explicit albums and chapter expansions are kept only when every source, and the base
            // for expansions, is still present.
            val usableExplicit = explicit.filter { album ->
                album.sources.all { presentIndices.containsKey(it) }
            }.map { album ->
                album.copy(sources = album.sources.map { presentIndices.getValue(it) })
            }
            val usableExpansions = expansions.filter { expansion ->
                expansion.base in presentIndices && expansion.sources.all { presentIndices.containsKey(it) }
            }.map { expansion ->
                expansion.copy(
                    base = presentIndices.getValue(expansion.base),
                    sources = expansion.sources.map { presentIndices.getValue(it) },
                )
            }
            // The candidate carries the new nodes and diagnostics. The metadata revision falls
            // back to the previous one when none was configured.
            val candidate = Snapshot(
                generation,
                identity.scheme,
                presentNodes,
                diagnostics = diagnostics.toList(),
                metadataRevision = options.metadataRevision ?: previous.metadataRevision,
            )
            // The catalog is built on the usable previous catalog, then attributes are applied
            // against catalogPrevious. The result is validated before and after ordering.
            return withAttributes(
                CatalogBuilder(ids, genres, grouping, ttl, cancel, vocabulary).build(
                    candidate,
                    usablePrevious,
                    usableExplicit,
                    usableExpansions,
                ),
                catalogPrevious,
                ttl,
            ).also { it.validate() }
                .ordered().also { it.validate() }
        }
    }

}
