/*
 * Pairs a resulting string value with a flag saying whether repair was applied.
 */
package link.roadio.cuegrain.repair

data class MojibakeRepairResult(
    val value: String,
    val repaired: Boolean,
)
