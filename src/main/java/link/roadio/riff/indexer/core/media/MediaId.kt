/*
 * Stores a 128-bit audio identity as two longs plus a flag for whether the low word is present,
 * rendered as 16 or 32 lowercase hex digits.
 */
package link.roadio.riff.indexer.core.media

/** One 128-bit physical audio identity whose low word may be absent. */
data class MediaId(val high: Long, val low: Long = 0L, val lowPresent: Boolean = true) : Comparable<MediaId> {
    /** An absent low word must be stored as zero. */
    init {
        require(lowPresent || low == 0L) { "Absent Media.ID low word must have zero storage" }
    }
    /**
     * Each word is compared as a signed value. When the high words are equal, an absent low word
     * sorts first because false orders before true.
     */
    override fun compareTo(other: MediaId): Int = high.compareTo(other.high).takeIf { it != 0 }
        ?: lowPresent.compareTo(other.lowPresent).takeIf { it != 0 } ?: low.compareTo(other.low)
    /** Serializes this exact storage shape; an absent low word leaves only the 16 high digits. */
    fun hex(): String = high.toULong().toString(16).padStart(16, '0') +
        if (lowPresent) low.toULong().toString(16).padStart(16, '0') else ""
}
