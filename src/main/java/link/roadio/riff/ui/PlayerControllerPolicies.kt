/*
 * Pure helpers for the player controller, with no state of their own. One group guards installing
 * an asynchronous AI heatmap result. Another sorts PlayerUiAction values into groups that need
 * storage, need settings access, or touch the SAF draft. The rest turn a stored
 * PlaybackQueueSnapshot and per-media maps into now-playing, diagnostics and artwork UI state.
 * requiresAvailableStorage falls back to isPlaylistMutation, and toInitialNowPlaying depends on
 * orderedOccurrences, so changing either shared helper changes both callers.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.library.PlayerPteFeature
import link.roadio.riff.player.library.PlayerReplayGainValue
import link.roadio.riff.player.library.PlayerTopInferredGenre
import link.roadio.riff.player.playback.selectReplayGainQ8ByMediaId
import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import link.roadio.riff.player.storage.PlaybackQueueSnapshot

/**
 * Both checks must pass, so a result is dropped if a newer request has started or if the selection
 * has changed since the result was built.
 */
internal fun shouldInstallAiHeatmapResult(
    requestToken: Long,
    currentToken: Long,
    builtSelection: AiSelectionUiState,
    currentSelection: AiSelectionUiState,
): Boolean = requestToken == currentToken && builtSelection == currentSelection

// Actions that prepare or mutate the SAF-grant draft.
internal fun PlayerUiAction.mutatesSafGrantDraft(): Boolean = when (this) {
    // Singleton actions match by equality, and actions with a payload need is-checks. Anything not
    // listed, such as OpenSafGrantSelector, returns false.
    PlayerUiAction.SaveSafGrantSelector,
    PlayerUiAction.CancelSafGrantSelector,
    PlayerUiAction.OpenSafDocumentTree,
    PlayerUiAction.ConfirmSafGrantRemoval,
    PlayerUiAction.CancelSafGrantRemoval,
        -> true
    is PlayerUiAction.SafGrantPicked -> true
    is PlayerUiAction.RequestSafGrantRemoval -> true
    else -> false
}

/**
 * Every action not listed is decided by isPlaylistMutation, so a new playlist action added there
 * also needs storage here.
 */
internal fun PlayerUiAction.requiresAvailableStorage(): Boolean = when (this) {
    is PlayerUiAction.Play,
    is PlayerUiAction.SetReaction,
    is PlayerUiAction.SetCurrentReaction,
    PlayerUiAction.AdvanceAudiobookSpeed,
    PlayerUiAction.ResetAudiobookSpeed,
    PlayerUiAction.Previous,
    PlayerUiAction.Next,
    PlayerUiAction.TogglePlayback,
    PlayerUiAction.ToggleRepeat,
    PlayerUiAction.ToggleShuffle,
    is PlayerUiAction.Seek,
    PlayerUiAction.PlaybackFinished,
    PlayerUiAction.CreateAiQueue,
    PlayerUiAction.SaveSettings,
    PlayerUiAction.SaveMoreSettings,
        -> true
    else -> isPlaylistMutation()
}

internal fun PlayerUiAction.requiresSettingsAccess(): Boolean = when (this) {
    // The two lists both return true. SaveSettings and SaveMoreSettings also appear in
    // requiresAvailableStorage, so they need settings access and storage. The SAF cancel actions
    // are absent and need neither.
    PlayerUiAction.OpenSettings,
    PlayerUiAction.OpenMoreSettings,
    PlayerUiAction.OpenSafGrantSelector,
    PlayerUiAction.SaveSafGrantSelector,
    PlayerUiAction.OpenSafDocumentTree,
    -> true
    is PlayerUiAction.SafGrantPicked,
    is PlayerUiAction.RequestSafGrantRemoval,
    PlayerUiAction.ConfirmSafGrantRemoval,
    PlayerUiAction.OpenDataStorageSelector,
    is PlayerUiAction.SelectDataStorage,
    PlayerUiAction.ConfirmDataStorageSelection,
    is PlayerUiAction.SetDraftTheme,
    is PlayerUiAction.SetDraftProfile,
    is PlayerUiAction.SetDraftDiagonal,
    is PlayerUiAction.SetDraftLongPress,
    is PlayerUiAction.SetDraftIgnoreLeadingArticles,
    is PlayerUiAction.SetDraftAutoSearch,
    is PlayerUiAction.SetDraftDimBacklight,
    is PlayerUiAction.SetDraftReplayGainMode,
    is PlayerUiAction.SetDraftReplayGainTarget,
    is PlayerUiAction.SetDraftRebuild,
    PlayerUiAction.SaveSettings,
    PlayerUiAction.SaveMoreSettings,
    PlayerUiAction.OpenCalibration,
    is PlayerUiAction.AcceptCalibration,
    PlayerUiAction.OpenScreenDiagonal,
    is PlayerUiAction.AcceptScreenDiagonal,
        -> true
    else -> false
}

internal fun PlayerUiAction.isPlaylistMutation(): Boolean = when (this) {
    // Opening the playlist selectors also counts as a mutation, so through
    // requiresAvailableStorage even opening them needs storage.
    PlayerUiAction.OpenAiPlaylistSelector,
    is PlayerUiAction.OpenPlaylistSelector,
    is PlayerUiAction.AddToPlaylist,
    PlayerUiAction.RequestNewPlaylist,
    is PlayerUiAction.RequestPlaylistRename,
    PlayerUiAction.ConfirmPlaylistName,
    is PlayerUiAction.RequestPlaylistDelete,
    PlayerUiAction.ConfirmPlaylistDelete,
    is PlayerUiAction.RemovePlaylistOccurrence,
    is PlayerUiAction.RemoveBookmark,
        -> true
    else -> false
}

/**
 * A null snapshot gives the default state with no media, position or flags restored.
 */
internal fun PlaybackQueueSnapshot?.toInitialNowPlaying(): NowPlayingUiState {
    if (this == null) {
        return NowPlayingUiState()
    }
    val ordered = orderedOccurrences()
    // If occurrence ids repeat, find returns the first match in play order. If the checkpoint
    // occurrence is missing, mediaId stays null but the position and flags are still restored.
    val current = ordered.find { it.occurrenceId == checkpoint.occurrenceId }
    // Minutes are not wrapped into hours. For example, 125_400 ms shows as 2:05 and 3_725_000 ms
    // shows as 62:05.
    return NowPlayingUiState(
        mediaId = current?.mediaId,
        elapsed = "%d:%02d".format(
            checkpoint.positionMs / 60_000L,
            checkpoint.positionMs / 1_000L % 60L,
        ),
        playing = checkpoint.playWhenReady,
        shuffle = checkpoint.shuffle,
        repeat = checkpoint.repeat,
        bookTitleContext = bookTitleContext,
        artwork = ArtworkUiState(sourceBindingId = checkpoint.chosenBindingId),
    )
}

internal fun playbackDiagnosticsFor(
    mediaId: MediaId?,
    queueMediaIds: List<MediaId>,
    featuresByMediaId: Map<MediaId, AiFeaturePoint>,
    pteByMediaId: Map<MediaId, PlayerPteFeature>,
    replayGainByMediaId: Map<MediaId, PlayerReplayGainValue>,
    topInferredGenreByMediaId: Map<MediaId, PlayerTopInferredGenre>,
): PlaybackDiagnosticsUiState {
    // Each lookup gives null when mediaId is null or is not in its map, and the matching
    // diagnostics field then stays null.
    val feature = mediaId?.let(featuresByMediaId::get)
    val pte = mediaId?.let(pteByMediaId::get)
    val topGenre = mediaId?.let(topInferredGenreByMediaId::get)
    // The fixed-point map is built from the whole queue and its ReplayGain values, and only then
    // indexed by mediaId.
    val replayGainQ8ByMediaId = selectReplayGainQ8ByMediaId(
        queueMediaIds = queueMediaIds,
        gainsByMediaId = replayGainByMediaId,
    )
    // Dividing by 256 below gives decibels: 384 becomes 1.5 dB and -640 becomes -2.5 dB.
    val replayGainQ8 = mediaId?.let(replayGainQ8ByMediaId::get)
    return PlaybackDiagnosticsUiState(
        arousal = feature?.arousal,
        valence = feature?.valence,
        pte = pte?.value,
        replayGainDb = replayGainQ8?.let { it.toFloat() / 256f },
        genre = topGenre?.let { genre ->
            PlaybackGenreDiagnostic(
                confidence = genre.confidence,
                label = genre.label,
            )
        },
    )
}

// Keeps the previous artwork only when it belongs to the same item and the same source binding.
internal fun artworkForProjection(
    oldMediaId: MediaId?,
    oldArtwork: ArtworkUiState,
    newMediaId: MediaId?,
    newBindingId: Long?,
): ArtworkUiState =
    if (
        oldMediaId == newMediaId &&
        newBindingId != null &&
        oldArtwork.sourceBindingId == newBindingId
    ) {
        // Returning the old instance keeps whatever state it already carries for this binding.
        oldArtwork
    } else {
        // A null binding always lands here, so the same item without a binding still gets a fresh
        // state.
        ArtworkUiState(sourceBindingId = newBindingId)
    }

/**
 * sortedBy is stable, so occurrences with equal shuffleOrdinal values keep their stored order.
 */
internal fun PlaybackQueueSnapshot.orderedOccurrences(): List<PlaybackQueueOccurrence> =
    if (checkpoint.shuffle) occurrences.sortedBy { it.shuffleOrdinal } else occurrences
