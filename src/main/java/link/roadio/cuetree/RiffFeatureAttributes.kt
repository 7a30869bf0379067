/*
 * Turns RiffFeatures into string-list attributes keyed by the names in RIFF_FEATURE_ATTRIBUTES.
 * Each present metric yields its value, plus a confidence key when one is known, and genres yield
 * two parallel lists.
 */
package link.roadio.cuetree

import link.roadio.cuegrain.RiffFeatures
import link.roadio.cuegrain.RiffGenre

internal val RIFF_FEATURE_ATTRIBUTES = setOf(
    "riffPte", "riffPteConfidence", "riffArousal", "riffArousalConfidence",
    "riffValence", "riffValenceConfidence", "riffGenre", "riffGenreConfidence",
)

internal fun riffFeatureAttributes(features: RiffFeatures): Map<String, List<String>> =
    buildMap {
        listOf("riffPte" to features.pte, "riffArousal" to features.arousal, "riffValence" to features.valence)
            .forEach { (name, metric) ->
                if (metric == null) return@forEach
                put(name, listOf(metric.value.toString()))
                metric.confidence?.let { put("${name}Confidence", listOf(it.toString())) }
            }
        if (features.genres.isNotEmpty()) {
            put("riffGenre", features.genres.map(RiffGenre::value))
            // Missing confidences become empty strings, so both lists stay index-aligned:
            // confidences 0.9 and none give 0.9 and an empty entry.
            put("riffGenreConfidence", features.genres.map { it.confidence?.toString().orEmpty() })
        }
    }
