/*
 * Turns raw tag values into an ordered, deduplicated list of trimmed pieces. The policy's
 * characters are strong delimiters: if any is present, the value is cut on all of them with no
 * recognition check. Otherwise '/' and '&' are weak. Weak cuts happen only when the whole value is
 * unrecognized and has at most 64 of them, taking the longest recognized span each time.
 * splitExplicit's predicate is always true, so weak delimiters never cut there.
 */
package link.roadio.riff.indexer.core.tags.list

object TagValueListParser {
    const val REVISION = "TAG-VALUE-LIST-V2"

    enum class DelimiterPolicy(internal val explicit: Regex) {
        GENRE(Regex("[;,\\r\\n]")),
        ARTIST(Regex("[;|\\r\\n]")),
    }

    fun splitExplicit(values: List<String>, policy: DelimiterPolicy): List<String> = split(values, policy) { true }

    fun split(
        values: List<String>,
        policy: DelimiterPolicy,
        recognizedWhole: (String) -> Boolean,
    ): List<String> {
        // A linked set keeps first-seen order and drops repeats across all input values.
        val output = linkedSetOf<String>()
        fun emit(value: String) = value.trim().takeIf(String::isNotEmpty)?.let(output::add)
        values.forEach { raw ->
            val value = raw.trim()
            if (value.isEmpty()) return@forEach
            if (policy.explicit.containsMatchIn(value)) {
                value.split(policy.explicit).forEach(::emit)
                return@forEach
            }
            val delimiters = value.indices.filter { value[it] == '/' || value[it] == '&' }
            // The greedy loop below may test every remaining boundary from each start, so the cap
            // bounds its work.
            if (delimiters.isEmpty() || delimiters.size > MAX_WEAK_DELIMITERS || recognizedWhole(value)) {
                emit(value)
                return@forEach
            }
            // Appending the length lets the final piece run to the end of the string.
            val boundaries = delimiters + value.length
            var start = 0
            var index = 0
            // Take the longest recognized piece from each start, else cut at the next delimiter.
            while (index < boundaries.size) {
                // For "Drum & Bass/Rock" with both names recognized, boundaries are [5, 11, 16].
                // From start 0, "Drum & Bass" (to 11) is selected. From start 12, "Rock" is
                // selected.
                val selected = (boundaries.lastIndex downTo index).firstOrNull { candidate ->
                    value.substring(start, boundaries[candidate]).trim().takeIf(String::isNotEmpty)
                        ?.let(recognizedWhole) == true
                } ?: index
                emit(value.substring(start, boundaries[selected]))
                start = boundaries[selected] + 1
                index = selected + 1
            }
        }
        return output.toList()
    }

    private const val MAX_WEAK_DELIMITERS = 64
}
