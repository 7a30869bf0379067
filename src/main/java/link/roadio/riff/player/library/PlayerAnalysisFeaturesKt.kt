/*
 * Reduces each media item's inferred genre candidates to a single displayable top genre. It maps
 * each candidate to a visible genre and skips any that are excluded. Media items with no usable
 * candidate are left out of the returned map.
 */
@file:JvmName("PlayerAnalysisFeaturesKt")

package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.media.MediaId
import java.util.Locale

internal fun projectTopInferredGenres(
    inferredGenresByMediaId: Map<MediaId, List<PlayerInferredGenre>>,
    genreNames: GnreDisplayNames,
    systemLocale: Locale,
    excludedGenreIds: Set<Long>,
): Map<MediaId, PlayerTopInferredGenre> {
    return buildMap {
        for ((mediaId, candidates) in inferredGenresByMediaId) {
            // Candidates are tried from highest confidence down, with ties going to the lower
            // genreId; for example (5, 0.8), (3, 0.8), (9, 0.9) are tried in the order 9, 3, 5,
            // and the first one that passes wins.
            this[mediaId] = candidates
                .sortedWith(
                    compareByDescending<PlayerInferredGenre> { it.confidence }
                        .thenBy { it.genreId },
                )
                .firstNotNullOfOrNull { genre ->
                    if (genre.genreId in excludedGenreIds) {
                        return@firstNotNullOfOrNull null
                    }
                    val visibleGenreId = genreNames.visibleGenreId(genre.genreId)
                    // Exclusion is checked against both the raw and the visible id; the result
                    // keeps the raw genreId but takes its name from the visible id.
                    if (visibleGenreId == null || visibleGenreId in excludedGenreIds) {
                        return@firstNotNullOfOrNull null
                    }
                    PlayerTopInferredGenre(
                        sourceGenreId = genre.genreId,
                        label = genreNames.displayName(visibleGenreId, systemLocale),
                        confidence = genre.confidence,
                    )
                }
                ?: continue
        }
    }
}
