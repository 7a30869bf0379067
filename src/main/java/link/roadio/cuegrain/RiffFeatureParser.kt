/*
 * Turns a track's RIFF feature tags into arousal, valence and PTE metrics plus a genre list,
 * collecting issues instead of failing. Keys are matched case-insensitively in one pass over the
 * tags. Scalar values and their confidences land in accumulators, while genres are appended in
 * order and linked to their confidence tags by position. After the pass, confidences without a
 * value are reported, and only accumulators holding a value become metrics.
 */
package link.roadio.cuegrain

internal object RiffFeatureParser {
    /**
     * Accepts plain decimals only: "1.", ".5" and "-2e3" match, while "NaN", "Infinity" and hex
     * text are rejected before float conversion.
     */
    private val decimal = Regex("[+-]?(?:(?:[0-9]+(?:\\.[0-9]*)?)|(?:\\.[0-9]+))(?:[eE][+-]?[0-9]+)?")

    fun parse(tags: List<Tag>): ParsedRiffFeatures {
        val issues = mutableListOf<RiffFeatureIssue>()
        val proposal = linkedMapOf(
            "RIFF_AROUSAL" to ScalarAccumulator("RIFF_AROUSAL"),
            "RIFF_VALENCE" to ScalarAccumulator("RIFF_VALENCE"),
            "RIFF_PTE" to ScalarAccumulator("RIFF_PTE"),
        )
        val genreList = mutableListOf<RiffGenre>()
        val pendingCompanionForMain = mutableMapOf<Int, Int>() // index in genreList by absolute tag index

        tags.forEachIndexed { index, tag ->
            val normalized = tag.key.uppercase()
            val mainScalar = proposal.keys.find { key -> normalized == key }
            val confidenceScalar = proposal.keys.find { key -> normalized == "${key}_CONFIDENCE" }

            when {
                mainScalar != null -> {
                    val value = parseNumber(issues, tag)
                    val accumulator = proposal.getValue(mainScalar)
                    value?.let {
                        // The first valid value wins, later ones are reported and dropped, and an
                        // unparseable value never fills the slot.
                        if (accumulator.value == null) accumulator.value = it
                        else issues += RiffFeatureIssue("RIFF_FEATURE_DUPLICATE", tag.location, "Duplicate ${accumulator.name}")
                    }
                }
                confidenceScalar != null -> {
                    val value = parseNumber(issues, tag)
                    val accumulator = proposal.getValue(confidenceScalar)
                    value?.let {
                        if (accumulator.confidence == null) accumulator.confidence = it
                        else issues += RiffFeatureIssue("RIFF_FEATURE_DUPLICATE", tag.location, "Duplicate ${accumulator.name}_CONFIDENCE")
                    }
                }
                normalized == "RIFF_GENRE" -> {
                    if (tag.value.isBlank()) {
                        issues += RiffFeatureIssue("RIFF_FEATURE_GENRE_INVALID", tag.location, "RIFF_GENRE must not be blank")
                        // A blank genre registers no position, so a confidence tag right after it
                        // is reported as an orphan.
                        return@forEachIndexed
                    }
                    genreList += RiffGenre(tag.value)
                    pendingCompanionForMain[index] = genreList.lastIndex
                }
                normalized == "RIFF_GENRE_CONFIDENCE" -> {
                    // Only the directly preceding tag is checked: for RIFF_GENRE at index 3, a
                    // confidence at index 4 attaches to it, while one at index 5 is an orphan. The
                    // number is parsed first, so an orphan with a bad number yields two issues.
                    val genreIndex = pendingCompanionForMain[index - 1]
                    val confidence = parseNumber(issues, tag)
                    when {
                        genreIndex == null -> issues += RiffFeatureIssue(
                            "RIFF_FEATURE_CONFIDENCE_ORPHAN",
                            tag.location,
                            "RIFF_GENRE_CONFIDENCE must immediately follow RIFF_GENRE",
                        )
                        confidence != null -> genreList[genreIndex] = genreList[genreIndex].copy(confidence = confidence)
                    }
                }
            }
        }

        proposal.values.filter { it.value == null && it.confidence != null }.forEach { orphan ->
            issues += RiffFeatureIssue(
                "RIFF_FEATURE_CONFIDENCE_ORPHAN",
                null,
                "${orphan.name}_CONFIDENCE has no valid ${orphan.name}",
            )
        }

        val features = RiffFeatures(
            arousal = parseMetric(checkNotNull(proposal["RIFF_AROUSAL"])),
            valence = parseMetric(checkNotNull(proposal["RIFF_VALENCE"])),
            pte = parseMetric(checkNotNull(proposal["RIFF_PTE"])),
            genres = genreList,
        )
        return ParsedRiffFeatures(features, issues)
    }

    private fun parseNumber(
        issues: MutableList<RiffFeatureIssue>,
        tag: Tag,
    ): Float? {
        val raw = tag.value.trim()
        // A value such as "1e39" matches the pattern but overflows Float to infinity, which the
        // finiteness check then rejects.
        val parsed = raw.takeIf(decimal::matches)?.toFloatOrNull()
        if (parsed == null || !parsed.isFinite()) {
            issues += RiffFeatureIssue("RIFF_FEATURE_FLOAT_INVALID", tag.location, "Invalid finite decimal for ${tag.key}")
            return null
        }
        return parsed
    }

    /**
     * A confidence alone never produces a metric, and that case was already reported as an orphan
     * above.
     */
    private fun parseMetric(accumulator: ScalarAccumulator): RiffMetric? =
        accumulator.value?.let { RiffMetric(it, accumulator.confidence) }

    private class ScalarAccumulator(val name: String) {
        var value: Float? = null
        var confidence: Float? = null
    }
}
