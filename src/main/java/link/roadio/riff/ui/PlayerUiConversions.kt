/*
 * Converts between stored or core player types and UI types, mostly by matching enum constant
 * names with valueOf, so a constant present on one side but missing on the other throws
 * IllegalArgumentException at runtime. The AI selection is round-tripped through a bitmask in toUi
 * and toStored, and the audiobook override maps AUTO to null.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.selection.AiPteBand
import link.roadio.riff.player.core.settings.PlayerDataLocation
import link.roadio.riff.player.core.settings.PlayerDatabaseRebuild
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.StoredAiSelection
import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.player.storage.StoredPreference
import link.roadio.riff.player.storage.StoredReaction
import link.roadio.riff.storage.root.ApplicationDataLocation

/**
 * Gives the position of this occurrence id in the queue's ordered occurrences, or -1 when the
 * queue is null or no occurrence carries the id.
 */
fun Long?.toQueueIndex(queue: PlaybackQueueSnapshot?): Int {
    if (queue == null) return -1
    return queue.orderedOccurrences().indexOfFirst { occurrence -> occurrence.occurrenceId == this }
}

fun StoredAiSelection.toUi(): AiSelectionUiState {
    return AiSelectionUiState(
        size = queueSize,
        pteBands = buildSet {
            // Bits 1, 2 and 4 decode to SLOW, MEDIUM and FAST.
            if ((pteBandsMask and 1) != 0) add(AiPteBand.SLOW)
            if ((pteBandsMask and 2) != 0) add(AiPteBand.MEDIUM)
            // FAST is added only while fewer than two bands are set, which keeps the two-band
            // limit; e.g. mask 7 decodes to SLOW and MEDIUM only.
            if ((pteBandsMask and 4) != 0 && size < 2) add(AiPteBand.FAST)
        },
        arousal = arousal,
        valence = valence,
    )
}

fun AiSelectionUiState.toStored(): StoredAiSelection {
    // ORs each band's bit into the mask, the inverse of toUi's decoding; e.g. SLOW and FAST give
    // 5, and an empty set gives 0.
    val mask = pteBands.fold(0) { result, band ->
        result or when (band) {
            AiPteBand.SLOW -> 1
            AiPteBand.MEDIUM -> 2
            AiPteBand.FAST -> 4
        }
    }
    return StoredAiSelection(size, mask, arousal, valence)
}

/**
 * Enum fields convert by constant name; profileId comes from the caller, not from the settings.
 */
fun PlayerSettings.toUiState(profileId: Int): PlayerSettingsUiState =
    PlayerSettingsUiState(
        profileId = profileId,
        colorScheme = ColorScheme.valueOf(colorScheme.name),
        diagonal = DiagonalChoice.valueOf(diagonal.name),
        dataLocation = DataLocation.valueOf(dataLocation.name),
        longPressStartsPlayback = longPressStartsPlayback,
        autoSearch = autoSearch,
        ignoreLeadingArticles = ignoreLeadingArticles,
        dimBacklight = dimBacklight,
        replayGainMode = ReplayGainMode.valueOf(replayGainMode.name),
        replayGainTarget = ReplayGainTarget.valueOf(replayGainTarget.name),
        calibrationPpiX = calibrationPpiX,
        calibrationPpiY = calibrationPpiY,
    )

fun ApplicationDataLocation.toPlayer(): PlayerDataLocation = PlayerDataLocation.valueOf(name)

fun DataLocation.toPlayer(): PlayerDataLocation = PlayerDataLocation.valueOf(name)

fun PlayerDatabaseRebuild.toUi(): DatabaseRebuild = DatabaseRebuild.valueOf(name)

fun Preference.toStored(): StoredPreference = StoredPreference.valueOf(name)

fun StoredReaction.toUi(): ReactionState =
    ReactionState(Preference.valueOf(preference.name), ownBanned)

fun StoredContentMode.toUi(): ContentMode = ContentMode.valueOf(name)

fun StoredAudiobookOverride.toUi(): AudiobookChoice = AudiobookChoice.valueOf(name)

/**
 * AUTO means no override and is stored as null.
 */
fun AudiobookChoice.toStored(): StoredAudiobookOverride? = when (this) {
    AudiobookChoice.BOOK -> StoredAudiobookOverride.BOOK
    AudiobookChoice.MUSIC -> StoredAudiobookOverride.MUSIC
    AudiobookChoice.AUTO -> null
}

/**
 * Uses the exception's simple class name when it has no message.
 */
fun Throwable.asPlayerStateFailure(): String =
    "Player state update failed: ${message ?: javaClass.simpleName}"
