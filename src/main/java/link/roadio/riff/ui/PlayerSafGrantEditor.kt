/*
 * Keeps an editable draft of storage-access folder grants while the SAF_GRANTS screen is open, and
 * commits it on a background executor. Opening the selector takes the current grants as the draft
 * base. Staging calls record additions, flag upgrades and removals in the draft collections and
 * return a UI state that shows the merged list. Saving passes the final flags and removals to
 * runSafGrantChangeBarrier, then starts or reuses the library client and posts the result through
 * host.updateState. commitInProgress blocks overlapping saves and is reset inside that state
 * update on both success and failure.
 */
package link.roadio.riff.ui

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlayerSafGrantStore

internal class PlayerSafGrantEditor(private val host: Host) {
    interface Host {
        val grantStore: PlayerSafGrantStore
        val executor: Executor
        val libraryClient: PlayerCuetreeClient
        var libraryClientEnabled: Boolean

        val selectedStorageAvailable: Boolean
        val playbackConnection: PlayerPlaybackConnection

        fun currentGrants(): List<SafGrantUiItem>
        fun updateState(transform: (PlayerUiState) -> PlayerUiState)
        fun ensureGrantChangeAvailable()
    }

    private var safGrantDraftBase: List<SafGrantUiItem> = emptyList()
    /**
     * Holds only URIs that are new to the base. A URI already in the base is tracked through
     * safGrantDraftFlags.
     */
    private val safGrantDraftAdditions = linkedMapOf<String, SafGrantUiItem>()
    /**
     * Grant flags per URI to pass to commitDraft. This covers both new URIs and existing ones
     * whose write access needs upgrading.
     */
    private val safGrantDraftFlags = linkedMapOf<String, Int>()
    private val safGrantDraftRemovals = linkedSetOf<String>()
    val commitInProgress: AtomicBoolean = AtomicBoolean()

    fun openSafGrantSelector(old: PlayerUiState): PlayerUiState {
        safGrantDraftBase = host.currentGrants()
        safGrantDraftAdditions.clear(); safGrantDraftFlags.clear(); safGrantDraftRemovals.clear()
        return old.copy(
            screen = PlayerScreen.SAF_GRANTS,
            page = 0,
            selectorIndex = 0,
            selectorOffset = 0,
            safGrants = safGrantDraftBase,
            pendingSafGrantRemoval = null,
        )
    }

    fun cancelSafGrantSelector(old: PlayerUiState): PlayerUiState {
        clearSafGrantDraft()
        return old.copy(
            screen = PlayerScreen.SETTINGS_MORE,
            page = 0,
            selectorIndex = 0,
            selectorOffset = 0,
            safGrants = host.currentGrants(),
            pendingSafGrantRemoval = null,
        )
    }

    fun stageSafGrantAddition(old: PlayerUiState, uri: String, grantFlags: Int): PlayerUiState = runCatching {
        // If the read flag is missing, or preview throws, runCatching turns the failure into the
        // "not added" message and leaves the draft unchanged.
        require(grantFlags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val item = host.grantStore.preview(uri).let { SafGrantUiItem(it.uri, it.label) }
        safGrantDraftRemovals.remove(uri)
        if (safGrantDraftBase.any { it.id == uri }) {
            // Re-adding an existing folder records flags only when it newly asks for write access.
            // For example, a read-only re-add, or a write re-add where write is already persisted,
            // clears any pending flags.
            if (grantFlags and android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION == 0 || host.grantStore.hasPersistedWriteGrant(uri)) {
                safGrantDraftFlags.remove(uri)
            } else {
                safGrantDraftFlags[uri] = grantFlags
            }
        } else {
            safGrantDraftAdditions[uri] = item
            safGrantDraftFlags[uri] = grantFlags
        }
        old.copy(
            status = "Media folder staged; press OK to apply",
            safGrants = effectiveSafGrantDraft(),
            pendingSafGrantRemoval = null,
        )
    }.getOrElse {
        old.copy(status = "Media folder was not added")
    }

    fun stageSafGrantRemoval(old: PlayerUiState): PlayerUiState {
        val item = old.pendingSafGrantRemoval ?: return old
        safGrantDraftFlags.remove(item.id)
        // Removing a folder that was only staged just drops the staged addition. A folder from the
        // base is marked for removal instead.
        if (safGrantDraftAdditions.remove(item.id) == null) safGrantDraftRemovals.add(item.id)
        return old.copy(status = "Media folder removal staged; press OK to apply", safGrants = effectiveSafGrantDraft(), pendingSafGrantRemoval = null)
    }

    fun saveSafGrantSelector(old: PlayerUiState): PlayerUiState {
        // Taken from the flags map rather than the additions, so that write upgrades of existing
        // folders are committed too.
        val finalAdditions = safGrantDraftFlags.toMap()
        val finalRemovals = safGrantDraftRemovals.toSet()
        if (finalAdditions.isEmpty() && finalRemovals.isEmpty()) {
            clearSafGrantDraft()
            return old.copy(
                screen = PlayerScreen.SETTINGS_MORE,
                page = 0,
                selectorIndex = 0,
                selectorOffset = 0,
                safGrants = host.currentGrants(),
                pendingSafGrantRemoval = null,
                status = "Media folders unchanged",
            )
        }
        // A second save while one is running returns the state untouched. The flag is cleared only
        // inside the updateState transforms below.
        if (!commitInProgress.compareAndSet(false, true)) return old
        host.executor.execute {
            val indexerWasBound = host.libraryClient.isIndexerBound()
            var removalFuture: CompletableFuture<Unit>? = null
            var committed = false
            try {
                host.ensureGrantChangeAvailable()
                runSafGrantChangeBarrier(
                    indexerWasBound = indexerWasBound,
                    beginIndexerQuiescence = host.libraryClient::beginSafGrantQuiescence,
                    beginPlaybackRemoval = {
                        if (finalRemovals.isEmpty()) null else PlayerPlaybackBridge.beginSafGrantRemoval().also { removalFuture = it }
                    },
                    mutateGrants = {
                        host.ensureGrantChangeAvailable()
                        committed = true
                        host.grantStore.commitDraft(finalAdditions, finalRemovals)
                    },
                    resumeIndexer = host.libraryClient::resumeAfterSafGrantChange,
                )
                val grants = host.currentGrants()
                if (!host.libraryClientEnabled && grants.isNotEmpty() && host.selectedStorageAvailable) {
                    host.libraryClientEnabled = host.libraryClient.start()
                }
                // Indexing counts as available if the indexer was bound before the change or the
                // client was just started.
                val indexerAvailable = indexerWasBound || host.libraryClientEnabled
                if (!indexerAvailable && host.selectedStorageAvailable) error("Indexer is unavailable")
                if (grants.isNotEmpty()) host.playbackConnection.refreshLibraryClassification()
                host.updateState { current ->
                    clearSafGrantDraft()
                    commitInProgress.set(false)
                    current.copy(
                        screen = PlayerScreen.SETTINGS_MORE,
                        page = 0,
                        selectorIndex = 0,
                        selectorOffset = 0,
                        safGrants = grants,
                        pendingSafGrantRemoval = null,
                        safGrantCommitInProgress = false,
                        status = if (indexerAvailable) "Media folders saved; indexing requested" else "Media folders saved; indexing unavailable until restart",
                    )
                }
            } catch (error: Throwable) {
                try {
                    // committed is set just before commitDraft. A failure after that point resets
                    // the draft to the stored grants, while an earlier failure keeps the draft so
                    // the user can retry.
                    val grants = if (committed) host.currentGrants() else null
                    host.updateState { current ->
                    if (grants != null) { clearSafGrantDraft(); safGrantDraftBase = grants }
                    commitInProgress.set(false)
                    current.copy(
                        status = "Media folders were not saved: " + (error.cause?.message ?: error.message ?: error.javaClass.simpleName),
                        safGrants = effectiveSafGrantDraft(),
                        pendingSafGrantRemoval = null,
                        safGrantCommitInProgress = false,
                    )
                }
                    return@execute
                } finally {
                    // On failure, return@execute skips the line after the catch, so the removal
                    // future is ended here. Either way it is ended exactly once.
                    removalFuture?.let { PlayerPlaybackBridge.endSafGrantRemoval(it) }
                }
            }
            removalFuture?.let { PlayerPlaybackBridge.endSafGrantRemoval(it) }
        }
        return old.copy(safGrantCommitInProgress = true)
    }

    private fun clearSafGrantDraft() {
        safGrantDraftBase = emptyList()
        safGrantDraftAdditions.clear()
        safGrantDraftFlags.clear()
        safGrantDraftRemovals.clear()
    }

    /**
     * Merges the base, minus staged removals, with the staged additions. A base entry wins a
     * duplicate id. The result is sorted case-insensitively by label, then by id.
     */
    private fun effectiveSafGrantDraft(): List<SafGrantUiItem> =
        (safGrantDraftBase.filterNot { it.id in safGrantDraftRemovals } + safGrantDraftAdditions.values)
            .distinctBy { it.id }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, SafGrantUiItem::label).thenBy(SafGrantUiItem::id))
}
