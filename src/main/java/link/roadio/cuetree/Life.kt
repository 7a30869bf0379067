/*
 * The lifecycle of a catalog record: the generation at which it was last observed or changed
 * state, and its flags, where bit 0 marks it unavailable. An unavailable record expires once more
 * than ttl generations have passed since it became unavailable.
 */
package link.roadio.cuetree

data class Life(val generation: Long, val flags: Int = 0) {
    val available: Boolean get() = flags and 1 == 0

    /**
     * Observed present, the record is available at this generation. Observed absent, it turns
     * unavailable at this generation, or keeps the generation at which it already became so.
     */
    fun observe(present: Boolean, generation: Long): Life = when {
        present -> Life(generation, flags and 1.inv())
        available -> Life(generation, flags or 1)
        else -> this
    }

    /** A record counts as present only while something references it and it is available. */
    fun referenced(referenced: Boolean, available: Boolean, generation: Long): Life =
        observe(referenced && available, generation)

    fun expired(generation: Long, ttl: Long): Boolean = !available && generation - this.generation > ttl
}
