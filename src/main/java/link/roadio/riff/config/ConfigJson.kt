/*
 * Parses configuration JSON by recursive descent over one shared cursor and returns a top-level
 * object whose nested maps and lists are unmodifiable. value picks a reader from the next
 * character, and each reader moves offset past what it consumes and calls value again for nested
 * entries. Input must be complete, strictly formed JSON. null is not accepted, so no map or list
 * holds null.
 */
package link.roadio.riff.config

import java.util.Collections

/** Strict JSON parser for configuration documents; objects and arrays come back unmodifiable. */
internal class ConfigJson(private val source: String) {
    /**
     * Cursor into source shared by every reader; it is never reset, so a second parse call fails
     * with an unexpected end.
     */
    private var offset = 0
    fun parse(): Map<String, Any> = value(0).objectValue().also {
        whitespace(); require(offset == source.length) { "Trailing JSON content" }
    }

    private fun value(depth: Int): Any {
        // depth counts enclosing containers, so a value nested inside more than 64 objects or
        // arrays is rejected before the recursion grows further.
        require(depth <= 64) { "Configuration nesting is too deep" }
        whitespace(); require(offset < source.length) { "Unexpected end of JSON" }
        return when (val character = source[offset]) {
            '{' -> objectValue(depth + 1)
            '[' -> array(depth + 1)
            '"' -> string()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            in '0'..'9', '-' -> number()
            else -> error("Unexpected JSON token")
        }
    }

    private fun objectValue(depth: Int): Map<String, Any> {
        expect('{'); whitespace()
        val result = linkedMapOf<String, Any>()
        if (take('}')) return immutableObject(result)
        while (true) {
            // Keys are read as JSON strings; a repeated key fails instead of overwriting the
            // earlier value.
            whitespace(); val key = string(); require(key !in result) { "Duplicate JSON key" }
            whitespace(); expect(':'); result[key] = value(depth)
            whitespace(); if (take('}')) return immutableObject(result); expect(',')
        }
    }

    private fun array(depth: Int): List<Any> {
        expect('['); whitespace(); val result = mutableListOf<Any>()
        if (take(']')) return configArray()
        while (true) {
            result += value(depth); whitespace()
            if (take(']')) return configArray(*result.toTypedArray()); expect(',')
        }
    }

    private fun string(): String {
        expect('"'); val result = StringBuilder()
        while (offset < source.length) {
            val character = source[offset++]
            when (character) {
                '"' -> return result.toString()
                '\\' -> result.append(escape())
                else -> {
                    // Raw characters below 0x20, such as a literal newline, must appear escaped.
                    require(character.code >= 0x20) { "Control character in JSON string" }
                    result.append(character)
                }
            }
        }
        throw IllegalArgumentException("Unterminated JSON string")
    }

    private fun escape(): Char {
        require(offset < source.length) { "Unterminated JSON escape" }
        return when (val character = source[offset++]) {
            '"', '\\', '/' -> character
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> {
                // Needs four characters after the u; each escape yields one UTF-16 unit, so a
                // surrogate pair arrives as two consecutive escapes.
                require(offset <= source.length - 4) { "Truncated Unicode escape" }
                val hex = source.substring(offset, offset + 4)
                require(hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                (hex.toInt(16).toChar()).also { offset += 4 }
            }
            else -> error("Invalid JSON escape")
        }
    }

    private fun number(): Number {
        val start = offset; take('-')
        // A lone 0 may not be followed by digits, so 012 is rejected while 0.5 and -0 pass; a bare
        // minus fails the digits check.
        if (take('0')) require(offset == source.length || source[offset] !in '0'..'9') { "Leading zero" }
        else require(digits()) { "Invalid JSON number" }
        var integer = true
        if (take('.')) { require(digits()) { "Invalid JSON fraction" }; integer = false }
        if (offset < source.length && source[offset] in "eE") {
            integer = false; offset++
            if (offset < source.length && source[offset] in "+-") offset++
            require(digits()) { "Invalid JSON exponent" }
        }
        val raw = source.substring(start, offset)
        // Numbers without a fraction or exponent become Long, for example 42. Others become
        // Double: 1e3 gives 1000.0, and 1e400 fails as infinite. Integers too long for a Long
        // throw from toLong.
        if (integer) return raw.toLong()
        val value = raw.toDouble()
        require(value.isFinite()) { "Non-finite JSON number" }
        return value
    }

    private fun digits(): Boolean { val first = offset; while (offset < source.length && source[offset] in '0'..'9') offset++; return offset > first }
    private fun literal(text: String, result: Boolean): Boolean { require(source.startsWith(text, offset)) { "Invalid JSON literal" }; offset += text.length; return result }
    private fun whitespace() { while (offset < source.length && source[offset] in " \t\r\n") offset++ }
    private fun expect(character: Char) { require(take(character)) { "Expected JSON delimiter" } }
    /**
     * Consumes the character only when it matches, so callers can probe for optional delimiters.
     */
    private fun take(character: Char): Boolean = offset < source.length && source[offset] == character && run { offset++; true }
}

internal fun configObject(vararg entries: Pair<String, Any>): Map<String, Any> = Collections.unmodifiableMap(linkedMapOf(*entries))
internal fun configArray(vararg entries: Any): List<Any> = Collections.unmodifiableList(entries.toList())
/**
 * Copies into a new LinkedHashMap, so later changes to entries do not show through, and key order
 * is kept.
 */
internal fun <V> immutableObject(entries: Map<String, V>): Map<String, V> = Collections.unmodifiableMap(LinkedHashMap(entries))
/**
 * Checks only that the value is a map; key and value types are not verified.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any?.objectValue(): Map<String, Any> {
    require(this is Map<*, *>) { "Expected configuration object" }
    return this as Map<String, Any>
}
