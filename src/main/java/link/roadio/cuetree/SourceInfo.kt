/*
 * Describes a candidate source by its name, with an optional modification time, size, provider id
 * and locator.
 */
package link.roadio.cuetree

/**
 * Candidate source metadata. A stamp is only available when both the modification time and the
 * size are known.
 */
data class SourceInfo(
    val name: String,
    val modified: Long? = null,
    val size: Long? = null,
    val provider: String? = null,
    val locator: String? = null,
) {
    /**
     * A negative size is rejected at construction, while a null size is allowed and only leaves
     * stamp null.
     */
    init { require(size == null || size >= 0) }

    val stamp: Stamp? get() =
        if (modified != null && size != null) Stamp(modified, size) else null
}
