/*
 * Replaces each code point of a string with its single-code-point target from a lookup table
 * loaded from bundled resources. The companion first reads a properties file describing the
 * expected revision. It then parses the binary table, validates it against that revision, and
 * wraps the parallel arrays in a mapper. The default instance loads once, on first access.
 */
package link.roadio.riff.indexer.core.tags.confusables

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.Properties

/**
 * sources and targets are parallel arrays, and sources is strictly ascending, which the binary
 * search in map relies on.
 */
class OneToOneConfusableMapper private constructor(
    private val sources: IntArray,
    private val targets: IntArray,
    val revision: ConfusableDataRevision,
) {
    fun map(value: String): String =
        buildString(value.length) {
            // Works on code points rather than chars, so a supplementary character is looked up as
            // one unit. A code point with no entry is copied unchanged, and an empty string yields
            // an empty string.
            value.codePoints().forEach { codePoint ->
                val index = sources.binarySearch(codePoint)
                appendCodePoint(if (index >= 0) targets[index] else codePoint)
            }
        }

    companion object {
        private const val MAGIC = 0x52434631
        private const val RESOURCE_ROOT = "/link/roadio/riff/indexer/core/tags/confusables/"

        /**
         * Because this is lazy, a missing or malformed resource throws on first access instead of
         * when the class loads.
         */
        val default: OneToOneConfusableMapper by lazy { loadDefault() }

        private fun loadDefault(): OneToOneConfusableMapper {
            val properties = Properties().also { p ->
                resource("confusables-one-to-one.properties").use { p.load(it) }
            }
            val revision = ConfusableDataRevision(
                unicodeVersion = properties.required("unicodeVersion"),
                sourceSha256 = properties.required("sourceSha256"),
                tableSha256 = properties.required("tableSha256"),
                entryCount = properties.required("entryCount").toInt(),
            )
            // The binary table must hold exactly the entry count declared in the properties.
            return resource("confusables-one-to-one.bin").use { stream -> read(stream, revision) }
        }

        /**
         * Parses an in-memory table with the same checks as the bundled one.
         */
        internal fun fromBytes(bytes: ByteArray, revision: ConfusableDataRevision): OneToOneConfusableMapper =
            read(ByteArrayInputStream(bytes), revision)

        // Layout: magic, entry count, then (source, target) code point pairs sorted by source.
        private fun read(stream: InputStream, revision: ConfusableDataRevision): OneToOneConfusableMapper =
            DataInputStream(stream.buffered()).use { input ->
                require(input.readInt() == MAGIC) { "Invalid confusable-table magic" }
                val count = input.readInt()
                // The count is checked against the revision and the 1..100000 range before arrays
                // of that size are allocated.
                require(count == revision.entryCount && count in 1..100_000) {
                    "Invalid confusable-table entry count"
                }
                val sources = IntArray(count)
                val targets = IntArray(count)
                for (index in 0 until count) {
                    val source = input.readInt()
                    val target = input.readInt()
                    require(Character.isValidCodePoint(source) && Character.isValidCodePoint(target)) {
                        "Invalid confusable-table code point"
                    }
                    // Surrogates are rejected because appendCodePoint would otherwise emit an
                    // unpaired surrogate char.
                    require(source !in 0xD800..0xDFFF && target !in 0xD800..0xDFFF) {
                        "Surrogate code point in confusable table"
                    }
                    // Strict ascent also rules out duplicate sources, so each source has exactly
                    // one target.
                    require(index == 0 || sources[index - 1] < source) {
                        "Confusable table is not strictly source-sorted"
                    }
                    sources[index] = source
                    targets[index] = target
                }
                // The stream must end right after the pairs, at 8 + 8 × count bytes in total.
                require(input.read() == -1) { "Trailing bytes in confusable table" }
                OneToOneConfusableMapper(sources, targets, revision)
            }

        private fun resource(name: String): InputStream =
            OneToOneConfusableMapper::class.java.getResourceAsStream(RESOURCE_ROOT + name)
                ?: throw IllegalArgumentException("Missing generated confusable resource: $name")

        private fun Properties.required(name: String): String =
            getProperty(name) ?: throw IllegalStateException("Missing confusable property: $name")
    }
}
