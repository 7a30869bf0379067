/*
 * Keeps the player UI state on the main thread and turns library models from the cuetree client
 * into installed browse trees. The heavy steps (playlist projection, navigation order requests and
 * repair of navigation memory) run on one daemon worker thread over snapshots taken on the main
 * thread. Each result is posted back and applied only if everything the worker read is unchanged;
 * otherwise the work is started again against the current state. A reload token and future
 * cancellation make sure only the newest library activation installs. Observers are notified after
 * every state replacement.
 */
package link.roadio.riff.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import link.roadio.riff.StartupTrace
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryModel
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.library.PlayerPlaybackCatalog
import link.roadio.riff.player.library.PlayerPteFeature
import link.roadio.riff.player.library.PlayerReplayGainValue
import link.roadio.riff.player.library.PlayerTopInferredGenre
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.storage.root.ApplicationDataLocation
import link.roadio.riff.storage.root.ApplicationDataSelection

/**
 * Every mutable field except the two volatile ones is read and written inside posts to the main
 * handler, so the main looper serialises all state changes.
 */
class RiffPlayerUiController(
    context: Context,
    private val uiConfig: UiConfig,
) : PlayerUiController, AutoCloseable {
    /**
     * Only the application context is kept, so the controller holds no reference to the possibly
     * shorter-lived context it was given.
     */
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs worker tasks one at a time in submission order. Being a daemon, it does
     * not keep the process alive.
     */
    private val workers: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "riff-ui-library").apply { isDaemon = true }
    }
    private var playerStateStore: PlayerStateStore? = null
    private var activeProfileId = 0
    /**
     * Each incoming model's projection is compared with this value. The value is also handed to
     * the library client through the currentPlaybackCatalog lambda, so it is volatile.
     */
    @Volatile private var libraryProjection: PlayerLibraryProjection? = null
    private var tracks: List<BrowserItem> = emptyList()
    private var retainedTracks: List<BrowserItem> = emptyList()
    /**
     * This placeholder root (id 0, kind LOADING) stays until the first install replaces it with a
     * projected tree.
     */
    private var libraryRoot: BrowserItem = BrowserItem(0, "Loading library...", "", BrowserNodeKind.LOADING)
    private var mediaAliases: Map<MediaId, MediaId> = emptyMap()
    private var aiFeaturesByMediaId: Map<MediaId, AiFeaturePoint> = emptyMap()
    private var aiPteByMediaId: Map<MediaId, PlayerPteFeature> = emptyMap()
    private var replayGainByMediaId: Map<MediaId, PlayerReplayGainValue> = emptyMap()
    private var topInferredGenreByMediaId: Map<MediaId, PlayerTopInferredGenre> = emptyMap()
    private var audiobookMediaIds: Set<MediaId> = emptySet()
    private var effectiveBookMediaIds: Set<MediaId> = emptySet()
    private var tocChaptersByBindingId: Map<Long, List<TocChapter>> = emptyMap()
    private var currentPlaybackCatalog: PlayerPlaybackCatalog? = null
    private var aiAugmentationGeneration: Long? = null
    /**
     * These three record the model root reference, profile and name policy of the last install. A
     * new model matching all three skips reprojection.
     */
    private var installedBrowseSource: BrowserItem? = null
    private var installedBrowseProfile: Int? = null
    private var installedBrowseNamePolicy: Boolean? = null
    private val navigation = PlayerNavigationState()
    /**
     * Each full reload and each fast-path install increments the token. A worker result carrying
     * an older token is dropped.
     */
    private var libraryReloadFuture: Future<*>? = null
    private var libraryReloadToken = 0L
    /**
     * Every main-thread post checks this flag first, so nothing is installed or notified once it
     * is true.
     */
    @Volatile private var azClosed = false

    private var state = PlayerUiState()
    /**
     * Status samples arrive on the main handler. Each one refreshes both the controller stats and
     * the scan status before observers are notified.
     */
    private val indexerStatus = IndexerStatusSampler(main) { status ->
        state = state.copy(
            controllerStats = controllerRuntimeStatsSnapshot(),
            indexerScan = status,
        )
        notifyObservers()
    }

    /**
     * For example, a portable volume id "X" gives "portable:X", and a null volume id gives
     * "internal".
     */
    private fun dataStorageId(selection: ApplicationDataSelection): String =
        selection.portableVolumeId?.let { "portable:$it" } ?: "internal"

    /**
     * With a portable volume id this maps to the SD location carrying that id; without one it maps
     * to HU.
     */
    private fun DataStorageUiItem.toApplicationDataSelection(): ApplicationDataSelection =
        portableVolumeId?.let { ApplicationDataSelection(ApplicationDataLocation.SD, it) }
            ?: ApplicationDataSelection(ApplicationDataLocation.HU)

    /**
     * Wires the client to this controller: emitted models go to activateLibraryModel, and
     * messages, availability and notices are folded into state through updateState.
     */
    private fun newLibraryClient(): PlayerCuetreeClient =
        PlayerCuetreeClient(
        context = context,
        emitLibraryModel = this::activateLibraryModel,
        emitStatusMessage = { message ->
            updateState { it.copy(statusMessage = message) }
        },
        emitIndexerStatus = { message -> indexerStatus.offer(message) },
        emitInfrastructure = { available ->
            updateState { it.copy(infrastructureAvailable = available) }
        },
        excludedGenreIds = uiConfig.excludedGenreIds(),
        currentPlaybackCatalog = { libraryProjection },
        emitSafListingNotice = { notice ->
            updateState { it.copy(safListingNotice = notice) }
        },
    )
    private var libraryClient: PlayerCuetreeClient = newLibraryClient()

    /**
     * The whole body runs on the main thread, so the checks below see a consistent state. A model
     * built for another projection triggers a new reload instead of being installed.
     */
    fun activateLibraryModel(model: PlayerLibraryModel) {
        main.post {
            if (azClosed) return@post
            if (model.projection != libraryProjection) {
                // The model was built for another projection; ask for a fresh one.
                libraryClient.requestReload()
                return@post
            }
            val oldGeneration = state.libraryGeneration
            // Stale generations are ignored. With generation 7 installed, a model of generation 6
            // is dropped while another generation 7 is accepted. When nothing is installed yet
            // (null), any model is accepted.
            if (oldGeneration != null && model.generation < oldGeneration) return@post
            // Fast path: the same root object under the same name policy and profile needs no
            // reprojection. The current state.root is kept, and null orders make
            // installLibraryModel refresh only the diagnostics.
            if (installedBrowseSource === model.root &&
                installedBrowseNamePolicy == state.settings.ignoreLeadingArticles &&
                installedBrowseProfile == activeProfileId
            ) {
                // Cancelling the pending reload and bumping the token stops an in-flight worker
                // from overwriting this install.
                libraryReloadFuture?.cancel(true)
                libraryReloadToken += 1
                installLibraryModel(model, projectedRoot = state.root, orders = null)
                return@post
            }
            val requestedProfile = activeProfileId
            val old = state
            // toMap copies give the worker stable maps. They also let the main-thread check below
            // detect navigation changes made meanwhile.
            val oldRootMemory = navigation.roots.toMap()
            val oldContainerMemory = navigation.containers.toMap()
            val namePolicy = old.settings.ignoreLeadingArticles
            // A failing store read yields an empty list. The snapshot is used on the worker only
            // when the store is null.
            val playlistSnapshot = runCatching { playerStateStore?.listPlaylists().orEmpty() }
                .getOrDefault(emptyList())
            libraryReloadFuture?.cancel(true)
            // The token is captured so the posted result can tell whether a newer reload or
            // install has happened since.
            val reloadToken = ++libraryReloadToken
            libraryReloadFuture = workers.submit {
                try {
                    // Drop stored collections whose titles the model no longer retains.
                    model.retainsTitle?.let { playerStateStore?.pruneExpiredCollections(model.mediaIds, it) }
                    val latestPlaylists = playerStateStore?.listPlaylists() ?: playlistSnapshot
                    // Builds the browse tree by applying the name policy to the model root,
                    // merging playlists and retained tracks, and using the mature policy derived
                    // from the projection's content mode.
                    val projectedRoot = projectPlaylists(
                        library = model.root.withBrowseNamePolicy(namePolicy),
                        playlists = latestPlaylists,
                        retainedTracks = model.retainedTracks,
                        ignoreLeadingArticles = namePolicy,
                        maturePolicy = model.projection.contentMode.toUi(),
                    )
                    // Works out, from the remembered root and container memory, which navigation
                    // orders must be recomputed against the new tree.
                    val requests = old.navigationOrderRequests(
                        projectedRoot = projectedRoot,
                        roots = oldRootMemory,
                        containers = oldContainerMemory,
                    )
                    val orders = AzReloadOrders(requests)
                    // Repairs a copy of the old navigation memory, mapped from the old root onto
                    // the new library. The live navigation stays untouched until install.
                    val rememberedHierarchy = PlayerNavigationState(
                        roots = oldRootMemory,
                        containers = oldContainerMemory,
                    ).repairedCopy(
                        projectedRoot = old.root,
                        exactLibrary = projectedRoot,
                        orderedReloads = orders,
                    )
                    main.post {
                        // A token mismatch means a newer reload or a fast-path install has already
                        // run.
                        if (azClosed || reloadToken != libraryReloadToken) return@post
                        if (model.projection != libraryProjection) {
                            libraryClient.requestReload()
                            return@post
                        }
                        // Install only if nothing the worker read has changed
                        // meanwhile; otherwise start the activation over.
                        if (state.root === old.root &&
                            activeProfileId == requestedProfile &&
                            state.settings.ignoreLeadingArticles == namePolicy &&
                            state.browserPath == old.browserPath &&
                            state.azSteps == old.azSteps &&
                            state.azDraftSteps == old.azDraftSteps &&
                            navigation.roots == oldRootMemory &&
                            navigation.containers == oldContainerMemory
                        ) {
                            // If the install throws, the error is logged instead of being thrown
                            // out of the main-thread post.
                            runCatching {
                                installLibraryModel(model, projectedRoot, orders, rememberedHierarchy)
                            }.onFailure { error ->
                                Log.w("RiffPlayerUi", "Library activation rejected; retaining previous view", error)
                            }
                        } else {
                            // Something changed while the worker ran, so the same model is
                            // activated again against the current state. This posts a fresh
                            // activation.
                            activateLibraryModel(model)
                        }
                    }
                } catch (_: CancellationException) {
                    // Cancelled by a newer reload.
                }
            }
        }
    }

    /**
     * When orders are given (slow path), activateLibrary builds a full new state with the prepared
     * navigation. On the fast path only the playback diagnostics for the current track and queue
     * are recomputed. Both paths set sortedAlphabetically from whether AI features are present.
     */
    private fun installLibraryModel(
        model: PlayerLibraryModel,
        projectedRoot: BrowserItem,
        orders: AzReloadOrders?,
        preparedNavigation: PlayerNavigationState? = null,
    ) {
        val next = if (orders != null) {
            // Orders come with the navigation memory prepared alongside them.
            activateLibrary(state, model, projectedRoot, orders, requireNotNull(preparedNavigation))
        } else {
            state.copy(
                diagnostics = playbackDiagnosticsFor(
                    state.nowPlaying.mediaId,
                    state.queueMediaIds,
                    model.aiFeaturesByMediaId,
                    model.pteByMediaId,
                    model.replayGainByMediaId,
                    model.topInferredGenreByMediaId,
                ),
            )
        }.copy(
            sortedAlphabetically = model.aiFeaturesByMediaId.isNotEmpty(),
        )
        // Computed before the fields below are overwritten, because it compares against the
        // previously installed generation and tracks reference.
        val playbackChanged = state.libraryGeneration != model.generation ||
            tracks !== model.tracks
        // Also evaluated against the old feature map and augmentation generation, before they are
        // replaced a few lines down.
        val augmentationChanged = aiFeaturesByMediaId != model.aiFeaturesByMediaId ||
            aiAugmentationGeneration != model.augmentationGeneration
        mediaAliases = model.mediaAliases
        aiFeaturesByMediaId = model.aiFeaturesByMediaId
        aiPteByMediaId = model.pteByMediaId
        replayGainByMediaId = model.replayGainByMediaId
        topInferredGenreByMediaId = model.topInferredGenreByMediaId
        aiAugmentationGeneration = model.augmentationGeneration
        audiobookMediaIds = model.audiobookMediaIds
        effectiveBookMediaIds = model.effectiveBookMediaIds
        tocChaptersByBindingId = model.tocChaptersByBindingId
        // When the model carries no separate playback catalog, the model itself serves as the
        // catalog.
        currentPlaybackCatalog = (model.playbackCatalog ?: model)
        tracks = model.tracks
        retainedTracks = model.retainedTracks
        libraryRoot = projectedRoot
        // Only the slow path passes prepared memory. The fast path keeps the existing navigation
        // memory.
        preparedNavigation?.let(navigation::replaceMemory)
        // Recording the install signature lets a later model with the same root, profile and
        // policy take the fast path.
        installedBrowseSource = model.root
        installedBrowseProfile = activeProfileId
        installedBrowseNamePolicy = state.settings.ignoreLeadingArticles
        navigation.rememberHierarchy(next)
        state = next
        notifyObservers()
        StartupTrace.mark("browser_ready", "generation=${model.generation} tracks=${model.tracks.size}")
        // The PTE availability rebuild is scheduled on every install. The heatmap is rebuilt only
        // under the change check below.
        scheduleAiPteAvailabilityRebuild()
        if (augmentationChanged || playbackChanged) {
            // Rebuild the heatmap only when the features or the library changed.
            scheduleAiHeatmapRebuild()
        }
    }

    /**
     * Applies an already projected playlist tree with the same snapshot-and-verify pattern as
     * activation. When mutationProfile no longer matches the active profile, the pending-mutation
     * flag is cleared and nothing is applied.
     */
    private fun updatePlaylistProjection(
        projected: BrowserItem,
        mutationProfile: Int? = null,
        transform: (PlayerUiState, BrowserItem) -> PlayerUiState,
    ) {
        main.post {
            if (azClosed) return@post
            if (mutationProfile != null && activeProfileId != mutationProfile) {
                state = state.copy(playlistMutationPending = false)
                notifyObservers()
                return@post
            }
            val old = state
            val oldProfile = activeProfileId
            val oldRootMemory = navigation.roots.toMap()
            val oldContainerMemory = navigation.containers.toMap()
            val namePolicy = old.settings.ignoreLeadingArticles
            workers.execute {
                try {
                    // The name policy is re-applied only when the projection was built under a
                    // different one.
                    val normalizedProjection = if (projected.ignoreLeadingArticles == namePolicy) {
                        projected
                    } else {
                        projected.withBrowseNamePolicy(namePolicy)
                    }
                    val requests = old.navigationOrderRequests(
                        projectedRoot = normalizedProjection,
                        roots = oldRootMemory,
                        containers = oldContainerMemory,
                    )
                    val orders = AzReloadOrders(requests)
                    main.post {
                        if (azClosed) return@post
                        // Apply only if the inputs the worker saw are still current.
                        if (state.root === old.root &&
                            activeProfileId == oldProfile &&
                            state.settings.ignoreLeadingArticles == namePolicy
                        ) {
                            // If only the navigation memory changed, the same projection is
                            // retried. If the root, profile or policy changed, a fresh projection
                            // is built from current state.
                            if (navigation.roots == oldRootMemory &&
                                navigation.containers == oldContainerMemory
                            ) {
                                // Unlike activation, this repairs the live navigation memory in
                                // place, because no other main-thread work can run between the
                                // check and the repair.
                                navigation.repairNavigationMemory(
                                    projectedRoot = old.root,
                                    exactLibrary = normalizedProjection,
                                    orderedReloads = orders,
                                )
                                libraryRoot = normalizedProjection
                                // The transform gets the current state rather than the snapshot,
                                // so main-thread changes made while the worker ran are kept.
                                val next = transform(state, normalizedProjection)
                                navigation.rememberHierarchy(next)
                                state = next
                                notifyObservers()
                                return@post
                            }
                            updatePlaylistProjection(projected, mutationProfile, transform)
                            return@post
                        }
                        // Reprojects from the current root, because the projection the worker used
                        // was built on an outdated tree.
                        updatePlaylistProjection(projectPlaylistRoot(), mutationProfile, transform)
                    }
                } catch (_: CancellationException) {
                    // Cancelled by a newer playlist projection.
                }
            }
        }
    }

}
