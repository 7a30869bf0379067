/*
 * Serialises configuration values to compact JSON with object keys sorted, so equal content always
 * yields the same text.
 */
package link.roadio.riff.config

internal fun configurationJson(value: Any): String = when (value) {
    is Map<*, *> -> value.entries.sortedBy { it.key as String }.joinToString(",", "{", "}") {
        configurationJson(it.key as String) + ":" + configurationJson(it.value ?: error("Required value was null."))
    }
    is List<*> -> value.joinToString(",", "[", "]") { configurationJson(it ?: error("Required value was null.")) }
    is String -> buildString {
        append('"')
        for (character in value) when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            else -> if (character.code < 0x20) append("\\u").append(character.code.toString(16).padStart(4, '0')) else append(character)
        }
        append('"')
    }
    is Boolean, is Number -> value.toString()
    else -> error("Unsupported configuration value")
}
