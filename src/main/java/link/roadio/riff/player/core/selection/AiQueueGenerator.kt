/*
 * Builds a queue of media items by drawing at random according to weight. generate filters the
 * provider's candidates and scores each one by a weighted sum of squared terms. These terms cover
 * arousal, valence, an optional PTE band, like and dislike preferences for track, directory,
 * album, artist and genre, and decayed play history. It then repeatedly samples and removes
 * candidates with a softmax over the negated scores. Arousal and valence distances are divided by
 * the spread seen across the eligible candidates. PTE distances are measured against band medians
 * from a three-way split of the PTE-sorted candidates.
 */
package link.roadio.riff.player.core.selection

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * The candidate list is read once per generate call, and each draw consumes random, so a seeded
 * Random gives a repeatable queue for the same candidates.
 */
class AiQueueGenerator(
    private val candidateProvider: () -> List<AiQueueCandidate>,
    private val random: Random = Random.Default,
    private val config: AiSelectionModelConfig = AiSelectionModelConfig(),
    private val currentHistoryGeneration: Long = 0
) {
    /**
     * logWeight holds the negated score, so the best match has the largest value.
     */
    private data class ScoredCandidate(val candidate: AiQueueCandidate, val logWeight: Double)

    init {
        /**
         * History generations are ages measured back from this value, so it must be non-negative.
         * Each history item must also not exceed it (see historyCoordinate).
         */
        require(currentHistoryGeneration >= 0)
    }

    companion object {
        private val ALLOWED_SIZES = setOf(10, 20, 50)

        /**
         * Returns null when any band would fall below pteMinimumGroupSize. score then drops the
         * PTE term to zero.
         */
        internal fun pteProfile(candidates: List<AiQueueCandidate>, config: AiSelectionModelConfig): AiPteProfile? {
            // distinctBy runs before the PTE filters, so when a mediaId repeats, only its first
            // entry counts. If that first entry lacks PTE, the id is excluded even if a later
            // duplicate has PTE. Entries with zero PTE confidence are excluded too. Sorting ties
            // on mediaId keeps the band split deterministic.
            val eligible = candidates
                .asSequence()
                .filter { it.playable }
                .filterNot { it.effectivelyBanned }
                .filter(::hasCompleteAv)
                .distinctBy { it.mediaId }
                .filter(::hasCompletePte)
                .filter { requireNotNull(it.pteConfidence) > 0f }
                .sortedWith(compareBy<AiQueueCandidate> { requireNotNull(it.pte) }.thenBy { it.mediaId })
                .toList()
            // Split the sorted candidates into three near-equal groups, one per band
            val base = eligible.size / 3
            val extra = eligible.size % 3
            // For example, 10 candidates give base 3 and extra 1, so the counts are 4, 3 and 3.
            val counts = IntArray(3) { base + if (it < extra) 1 else 0 }
            if (counts.any { it < config.pteMinimumGroupSize }) return null
            var offset = 0
            // Bands take consecutive slices in entry order, so the first AiPteBand entry gets the
            // lowest-PTE group.
            val medians = AiPteBand.entries.associateWith { band ->
                val count = counts[band.ordinal]
                val values = eligible.subList(offset, offset + count).map { requireNotNull(it.pte).toDouble() }
                offset += count
                median(values)
            }
            // The span is the full PTE range of the eligible items, floored at axisMinimumSpan so
            // the later division never uses a tiny or zero scale.
            val span = (eligible.last().pte!!.toDouble() - eligible.first().pte!!)
                .coerceAtLeast(config.axisMinimumSpan)
            return AiPteProfile(medians, span)
        }

        fun isPteAvailable(candidates: List<AiQueueCandidate>, config: AiSelectionModelConfig): Boolean = pteProfile(candidates, config) != null

        internal fun hasCompleteAv(candidate: AiQueueCandidate): Boolean = candidate.arousal != null &&
            candidate.arousalConfidence != null &&
            candidate.valence != null &&
            candidate.valenceConfidence != null

        internal fun hasCompletePte(candidate: AiQueueCandidate): Boolean = candidate.pte != null && candidate.pteConfidence != null

        /**
         * The input must already be sorted. For example, [1, 2, 3, 4] gives (2 + 3) / 2 = 2.5.
         */
        private fun median(sortedValues: List<Double>): Double {
            require(sortedValues.isNotEmpty())
            val middle = sortedValues.size / 2
            return if (sortedValues.size % 2 == 1) sortedValues[middle] else (sortedValues[middle - 1] + sortedValues[middle]) / 2.0
        }
    }

    fun generate(size: Int, pteBands: Set<AiPteBand>, arousal: Float, valence: Float): List<AiQueueCandidate> {
        validateRequest(size, pteBands, arousal, valence)
        // PTE values are required only when bands are requested. Without bands, candidates lacking
        // PTE stay eligible and the PTE term is zero.
        val candidates = eligibleCandidates(candidateProvider(), pteBands.isNotEmpty())
        if (candidates.isEmpty()) return emptyList()
        val arousalScale = observedScale(candidates.mapNotNull { it.arousal?.toDouble() })
        val valenceScale = observedScale(candidates.mapNotNull { it.valence?.toDouble() })
        val pteProfile = pteProfile(candidates, config)
        // Negated score: a smaller distance gives a larger draw weight
        val scored = candidates.map {
            ScoredCandidate(it, -score(it, arousal.toDouble(), valence.toDouble(), arousalScale, valenceScale, pteBands, pteProfile))
        }.toMutableList()
        // Each draw removes its pick, so no item repeats. The queue is shorter than size when
        // fewer candidates are eligible.
        return buildList(min(size, scored.size)) {
            while (this.size < size && scored.isNotEmpty()) add(scored.removeAt(drawIndex(scored)).candidate)
        }
    }

    internal fun scoreForTest(candidate: AiQueueCandidate, candidates: List<AiQueueCandidate>, pteBands: Set<AiPteBand>, arousal: Float, valence: Float): Double {
        // Size 10 is passed only to satisfy the size check. The rest mirrors the scaling and
        // profile steps of generate.
        validateRequest(10, pteBands, arousal, valence)
        val eligible = eligibleCandidates(candidates, pteBands.isNotEmpty())
        require(candidate in eligible) { "Candidate is not AI-eligible for this request" }
        return score(candidate, arousal.toDouble(), valence.toDouble(), observedScale(eligible.mapNotNull { it.arousal?.toDouble() }), observedScale(eligible.mapNotNull { it.valence?.toDouble() }), pteBands, pteProfile(eligible, config))
    }

    private fun validateRequest(size: Int, pteBands: Set<AiPteBand>, arousal: Float, valence: Float) {
        require(size in ALLOWED_SIZES) { "AI queue size must be 10, 20, or 50" }
        require(pteBands.size <= 2) { "At most two PTE bands may be selected" }
        require(arousal.isFinite() && arousal in -1f..1f) { "Arousal must be finite and within [-1, 1]" }
        require(valence.isFinite() && valence in -1f..1f) { "Valence must be finite and within [-1, 1]" }
    }

    private fun eligibleCandidates(source: List<AiQueueCandidate>, requirePte: Boolean): List<AiQueueCandidate> = source
        .asSequence()
        .filter { it.playable }
        .filterNot { it.effectivelyBanned }
        .filter(::hasCompleteAv)
        .filter { !requirePte || hasCompletePte(it) }
        .distinctBy { it.mediaId }
        .toList()

    /**
     * Every term is a coordinate squared and multiplied by its weight. Most coordinates are capped
     * to [0, 1], but the history term grows with play count.
     */
    private fun score(
        candidate: AiQueueCandidate,
        arousalTarget: Double,
        valenceTarget: Double,
        arousalScale: Double,
        valenceScale: Double,
        pteBands: Set<AiPteBand>,
        pteProfile: AiPteProfile?
    ): Double {
        val weights = config.weights
        val arousalUncertain = scalarDistance(candidate.arousal, candidate.arousalConfidence, arousalTarget, arousalScale)
        val valenceUncertain = scalarDistance(candidate.valence, candidate.valenceConfidence, valenceTarget, valenceScale)
        val pte = candidate.pte
        val pteConfidence = candidate.pteConfidence
        val pteUncertain = if (pteBands.isEmpty() || pteProfile == null || pte == null || pteConfidence == null) {
            0.0
        } else {
            require(pteConfidence.isFinite() && pteConfidence in 0f..1f)
            ((pteBands.minOf { band -> abs(pte - pteProfile.medians.getValue(band)) }) / pteProfile.scale)
                .coerceIn(0.0, 1.0) * pteConfidence.toDouble()
        }
        val trackLike = if (candidate.trackPreference == AiPreference.LIKED) 0.0 else 1.0
        val trackDislike = if (candidate.trackPreference == AiPreference.DISLIKED) 1.0 else 0.0
        val directory = directoryCoordinates(candidate.directoryPreferencePaths)
        val album = entityCoordinates(candidate.albumPreferences)
        val artist = entityCoordinates(candidate.artistPreferences)
        val genre = entityCoordinates(candidate.genrePreferences)
        val history = historyCoordinate(candidate.playHistory)

        val score = weights.arousalDistance * squared(arousalUncertain) +
            weights.valenceDistance * squared(valenceUncertain) +
            weights.pteDistance * squared(pteUncertain) +
            weights.trackLikeDeficit * squared(trackLike) +
            weights.trackDislikePenalty * squared(trackDislike) +
            weights.directoryLikeDeficit * squared(directory.first) +
            weights.directoryDislikePenalty * squared(directory.second) +
            weights.albumLikeDeficit * squared(album.first) +
            weights.albumDislikePenalty * squared(album.second) +
            weights.artistLikeDeficit * squared(artist.first) +
            weights.artistDislikePenalty * squared(artist.second) +
            weights.genreLikeDeficit * squared(genre.first) +
            weights.genreDislikePenalty * squared(genre.second) +
            weights.playHistoryPenalty * squared(history)
        // This throws if a weight makes the sum negative or a term overflows.
        check(score.isFinite() && score >= 0.0) { "AI selection score is not finite" }
        return score
    }

    private fun scalarDistance(value: Float?, confidence: Float?, target: Double, scale: Double): Double {
        if (value == null || confidence == null) return 0.0
        require(value.isFinite() && value in -1f..1f)
        require(confidence.isFinite() && confidence in 0f..1f)
        // For example, with value 0.2, target -0.4 and scale 0.5, the ratio 1.2 is capped to 1,
        // and confidence 0.8 gives 0.8.
        return ((abs(value - target)) / scale).coerceIn(0.0, 1.0) * confidence
    }

    private fun observedScale(values: List<Double>): Double {
        // With no values the minimum span is used, which avoids dividing by zero.
        if (values.isEmpty()) return config.axisMinimumSpan
        return (values.max() - values.min()).coerceAtLeast(config.axisMinimumSpan)
    }

    /**
     * The first element of each path gets weight (1 - decay), and each later element is multiplied
     * by decay. For example, with decay 0.5 and LIKED at the first two levels, likes is 0.5 + 0.25
     * = 0.75 and the deficit is 0.25. Paths are averaged and then square-rooted, so squaring in
     * score gives the plain average back.
     */
    private fun directoryCoordinates(paths: List<List<AiPreference>>): Pair<Double, Double> {
        // With no information, the like deficit is full and there is no dislike.
        if (paths.isEmpty()) return 1.0 to 0.0
        val coordinates = paths.map { path ->
            var weight = 1.0 - config.directoryDecay
            var likes = 0.0
            var dislikes = 0.0
            for (preference in path) {
                if (preference == AiPreference.LIKED) likes += weight
                if (preference == AiPreference.DISLIKED) dislikes += weight
                weight *= config.directoryDecay
            }
            val posterior = likes.coerceIn(0.0, 1.0)
            (1.0 - posterior) to dislikes.coerceIn(0.0, 1.0)
        }
        return sqrt(coordinates.map { it.first }.average()) to sqrt(coordinates.map { it.second }.average())
    }

    private fun entityCoordinates(preferences: List<AiPreference>): Pair<Double, Double> {
        if (preferences.isEmpty()) return 1.0 to 0.0
        val total = preferences.size.toDouble()
        // For example, with one like and one dislike among three, the coordinates are sqrt(2/3)
        // and sqrt(1/3). After squaring, these are plain fractions.
        return sqrt(1.0 - preferences.count { it == AiPreference.LIKED } / total) to sqrt(preferences.count { it == AiPreference.DISLIKED } / total)
    }

    private fun historyCoordinate(history: List<AiHistoryCount>): Double {
        val decayedCount = history.sumOf { item ->
            require(item.generation <= currentHistoryGeneration)
            val age = currentHistoryGeneration - item.generation
            (1.0 - config.historyDecay) * config.historyDecay.pow(age.toDouble()) * item.starts
        }
        check(decayedCount.isFinite() && decayedCount >= 0.0)
        return sqrt(decayedCount)
    }

    // Softmax sampling over the log weights, scaled by the configured temperature
    private fun drawIndex(candidates: List<ScoredCandidate>): Int {
        // Subtracting the largest log weight keeps every exponent at or below zero, so exp cannot
        // overflow and the best candidate contributes 1.
        val maxLogWeight = candidates.maxOf { it.logWeight }
        val totalWeight = candidates.sumOf { kotlin.math.exp((it.logWeight - maxLogWeight) / config.temperature) }
        check(totalWeight.isFinite() && totalWeight > 0.0)
        // For example, at temperature 1, scores 0 and 1 give weights 1 and 0.368, so the first is
        // picked about 73% of the time.
        var threshold = random.nextDouble() * totalWeight
        for ((index, candidate) in candidates.withIndex()) {
            threshold -= kotlin.math.exp((candidate.logWeight - maxLogWeight) / config.temperature)
            if (threshold < 0.0) return index
        }
        // This is reached only if rounding leaves the threshold non-negative after the whole loop.
        return candidates.lastIndex
    }

    private fun squared(value: Double): Double = value * value
}
