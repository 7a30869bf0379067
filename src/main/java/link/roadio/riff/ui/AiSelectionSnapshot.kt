/*
 * Turns the browser tree or its catalog, user reactions and playback history into AI queue
 * candidates, then hands them to AiQueueGenerator. buildAiQueueCandidates fills the album, artist,
 * genre and folder preference maps and groups history under aliased ids before it walks the track
 * facts, so every candidate reads finished maps. Each collection step has two paths: the
 * precomputed catalog when root.catalog is set, otherwise a walk of child items found by category
 * id.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiHistoryCount
import link.roadio.riff.player.core.selection.AiPreference
import link.roadio.riff.player.core.selection.AiPteBand
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.selection.AiQueueGenerator
import link.roadio.riff.player.core.selection.AiSelectionModelConfig
import link.roadio.riff.player.storage.AiPlaybackHistorySnapshot

internal fun buildAiQueueCandidates(
    input: AiSelectionCandidateInput,
    history: AiPlaybackHistorySnapshot,
): List<AiQueueCandidate> {
    val reactions = input.reactions
    val root = input.root
    // Banned ids still become candidates; they are only flagged as suppressed below.
    val banned = effectiveAiBannedMediaIds(root, reactions)
    // Each media id keeps several folder chains, one preference list per folder path that reaches
    // it, rather than a flat list.
    val folderPreferences = mutableMapOf<MediaId, MutableList<List<AiPreference>>>()
    val albumPreferences = mutableMapOf<MediaId, MutableList<AiPreference>>()
    val artistPreferences = mutableMapOf<MediaId, MutableList<AiPreference>>()
    val genrePreferences = mutableMapOf<MediaId, MutableList<AiPreference>>()
    addEntityPreferences(root, reactions, "category:albums", albumPreferences)
    addEntityPreferences(root, reactions, "category:artists", artistPreferences)
    addEntityPreferences(root, reactions, "category:genres", genrePreferences)
    val catalog = root.catalog
    // Without a catalog, chains come from walking the folders category; with one, directoryPaths
    // gives each id its key segments, and each segment maps key by key to a preference list.
    if (catalog == null) {
        root.children.firstOrNull { it.id == "category:folders" }
            ?.children
            ?.forEach { visitFolder(reactions, folderPreferences, it, emptyList()) }
    } else {
        catalog.directoryPaths().forEach { (id, segments) ->
            folderPreferences[id] = segments.map { segment ->
                segment.map { key -> reactions[key].toAiPreference() }
            }.toMutableList()
        }
    }
    val historyByMediaId = mutableMapOf<MediaId, List<AiHistoryCount>>()
    // Starts are grouped under the alias target when one exists, so if A and B both alias to C,
    // historyByMediaId[C] holds the entries of both.
    history.starts
        .groupBy { input.mediaAliases[it.mediaId] ?: it.mediaId }
        .forEach { (mediaId, starts) ->
            historyByMediaId[mediaId] = starts.map { AiHistoryCount(it.historyGeneration, it.starts) }
        }
    // Catalog facts take precedence; on the fallback path, tracks without a mediaId are dropped
    // here.
    val trackFacts = catalog?.trackFacts()
        ?: input.tracks.mapNotNull { track ->
            track.mediaId?.let {
                BrowserTrackFact(it, track.playable, track.reactionKey, track.sourceBindingId)
            }
        }
    return trackFacts.mapNotNull { fact ->
        val mediaId = fact.mediaId ?: return@mapNotNull null
        // Audiobook and effective book ids are left out entirely rather than marked suppressed.
        if (mediaId !in input.audiobookMediaIds && mediaId !in input.effectiveBookMediaIds) {
            val feature = input.featuresByMediaId[mediaId]
            val pte = input.pteByMediaId[mediaId]
            AiQueueCandidate(
                mediaId = mediaId,
                sourceBindingId = fact.sourceBindingId,
                playable = fact.playable,
                effectivelyBanned = mediaId in banned,
                pte = pte?.value,
                pteConfidence = pte?.confidence,
                arousal = feature?.arousal,
                arousalConfidence = feature?.arousalConfidence,
                valence = feature?.valence,
                valenceConfidence = feature?.valenceConfidence,
                trackPreference = reactions[fact.reactionKey].toAiPreference(),
                directoryPreferencePaths = folderPreferences[mediaId].orEmpty().toList(),
                albumPreferences = albumPreferences[mediaId].orEmpty().toList(),
                artistPreferences = artistPreferences[mediaId].orEmpty().toList(),
                genrePreferences = genrePreferences[mediaId].orEmpty().toList(),
                playHistory = historyByMediaId[mediaId].orEmpty(),
            )
        } else {
            null
        }
    }
}

/**
 * Adds each entity's reaction preference to every media id under that entity, so a track under two
 * liked artists gets LIKED twice, in entity order, with duplicates kept. The catalog path reads
 * entity.key and entity.mediaIds; the fallback takes the root child whose id matches and gathers
 * the descendant media ids of each entity.
 */
private fun addEntityPreferences(
    item: BrowserItem,
    reactions: Map<String, ReactionState>,
    id: String,
    target: MutableMap<MediaId, MutableList<AiPreference>>,
) {
    val catalog = item.catalog
    if (catalog == null) {
        val group = item.children.firstOrNull { it.id == id } ?: return
        group.children.forEach { entity ->
            val preference = reactions[entity.reactionKey].toAiPreference()
            entity.mediaIds().forEach { mediaId -> target.getOrPut(mediaId) { mutableListOf() } += preference }
        }
    } else {
        catalog.entities(id).forEach { entity ->
            val preference = reactions[entity.key].toAiPreference()
            entity.mediaIds.forEach { mediaId -> target.getOrPut(mediaId) { mutableListOf() } += preference }
        }
    }
}

/**
 * Recursively builds folder chains: a FOLDER puts its own preference in front of the parents'
 * chain, other non-track kinds pass the chain through unchanged, and a TRACK records it. For
 * example, a track in neutral B inside liked A gets [NEUTRAL, LIKED].
 */
private fun visitFolder(
    reactions: Map<String, ReactionState>,
    target: MutableMap<MediaId, MutableList<List<AiPreference>>>,
    item: BrowserItem,
    parents: List<AiPreference>,
) {
    // Chains are ordered from the innermost folder outwards.
    val chain = if (item.kind == BrowserKind.FOLDER) {
        listOf(reactions[item.reactionKey].toAiPreference()) + parents
    } else {
        parents
    }
    if (item.kind == BrowserKind.TRACK) {
        val mediaId = item.mediaId ?: return
        val currentChains = target.getOrPut(mediaId) { mutableListOf() }
        // Only values are compared, so two different paths with equal preferences collapse into
        // one chain.
        if (chain !in currentChains) currentChains += chain
        return
    }
    item.children.forEach { visitFolder(reactions, target, it, chain) }
}

/**
 * Collects this item's mediaId and every descendant's, depth first; the set drops repeats.
 */
private fun BrowserItem.mediaIds(): Set<MediaId> = buildSet {
    fun walk(current: BrowserItem) {
        current.mediaId?.let(::add)
        current.children.forEach(::walk)
    }
    walk(this@mediaIds)
}

/**
 * A missing reaction state or a null preference counts as NEUTRAL.
 */
private fun ReactionState?.toAiPreference(): AiPreference = when (this?.preference ?: Preference.NEUTRAL) {
    Preference.NEUTRAL -> AiPreference.NEUTRAL
    Preference.DISLIKED -> AiPreference.DISLIKED
    Preference.LIKED -> AiPreference.LIKED
}

/**
 * Candidates are rebuilt on every call, and the provider lambda returns that fixed list. The
 * history's currentGeneration is passed with them, while the target size, arousal and valence come
 * from the UI selection.
 */
internal fun generateAiQueue(
    input: AiSelectionCandidateInput,
    history: AiPlaybackHistorySnapshot,
    selection: AiSelectionUiState,
    selectedPteBands: Set<AiPteBand>,
    config: AiSelectionModelConfig,
): List<AiQueueCandidate> {
    val candidates = buildAiQueueCandidates(input, history)
    return AiQueueGenerator(
        candidateProvider = { candidates },
        config = config,
        currentHistoryGeneration = history.currentGeneration,
    ).generate(
        size = selection.size,
        pteBands = selectedPteBands,
        arousal = selection.arousal,
        valence = selection.valence,
    )
}
