/*
 * Unicode normalization and case folding for TagNormalizer, with a revision label.
 */
package link.roadio.riff.indexer.core.tags.normalization

interface TagUnicodePlatform {
    fun nfkc(value: String): String

    fun caseFold(value: String): String

    val revision: String
}
