/*
 * Holds one tag value's raw, display and canonical text, plus its id.
 */
package link.roadio.riff.indexer.core.tags.normalization

data class NormalizedTagValue(
    val raw: String,
    val display: String,
    val canonical: String,
    val id: Long,
    val mojibakeRepaired: Boolean,
)
