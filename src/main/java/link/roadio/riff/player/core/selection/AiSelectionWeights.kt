/*
 * Holds the weights for each ranking term, defaulting to 1.0 for the core terms and smaller values
 * for the broader groupings. Every weight is checked on construction by iterating the list that
 * all() returns.
 */
package link.roadio.riff.player.core.selection

/**
 * Weights for the terms used when ranking candidate tracks. Every value must be finite and lie in
 * `[0, 100]`.
 */
data class AiSelectionWeights(
    val arousalDistance: Double = 1.0,
    val valenceDistance: Double = 1.0,
    val pteDistance: Double = 1.0,
    val trackLikeDeficit: Double = 1.0,
    val trackDislikePenalty: Double = 1.0,
    val directoryLikeDeficit: Double = 0.5,
    val directoryDislikePenalty: Double = 0.5,
    val albumLikeDeficit: Double = 0.5,
    val albumDislikePenalty: Double = 0.5,
    val artistLikeDeficit: Double = 0.5,
    val artistDislikePenalty: Double = 0.5,
    val genreLikeDeficit: Double = 0.25,
    val genreDislikePenalty: Double = 0.25,
    val playHistoryPenalty: Double = 46.41669257526021,
) {
    /**
     * Runs on every construction, including copy(), so a bad weight throws
     * IllegalArgumentException before the object exists.
     */
    init {
        for (v in all()) {
            require(v.isFinite())
            // Both bounds are inclusive: 0.0 and 100.0 pass, while 100.01 or -0.5 throws.
            require(v in 0.0..100.0)
        }
    }

    /**
     * The init check covers only what this list returns, so a new weight must be added here as
     * well as to the constructor.
     */
    internal fun all(): List<Double> =
        listOf(
            arousalDistance,
            valenceDistance,
            pteDistance,
            trackLikeDeficit,
            trackDislikePenalty,
            directoryLikeDeficit,
            directoryDislikePenalty,
            albumLikeDeficit,
            albumDislikePenalty,
            artistLikeDeficit,
            artistDislikePenalty,
            genreLikeDeficit,
            genreDislikePenalty,
            playHistoryPenalty,
        )
}
