/*
 * Defines a single-method reader that turns a media input plus a hint into an Observation. acquire
 * runs read, checks cancellation, then applies the optional high function to the same input,
 * giving a null identity when none is supplied.
 */
package link.roadio.cuetree

import link.roadio.cuegrain.MediaInput

/** Turns bytes plus a hint into attributes, tables and decode evidence. */
public fun interface MetadataReader {
    /** Reads one source scope. */
    public fun read(input: MediaInput, hint: String, cancellation: Cancellation): Observation

    /** Reads the input, then computes the high identity on that same handle. */
    public fun acquire(
        input: MediaInput,
        hint: String,
        cancellation: Cancellation,
        high: ((MediaInput) -> Long)?,
    ): AcquiredObservation {
        val delegated = read(input, hint, cancellation)
        cancellation.check()
        return AcquiredObservation(delegated, high?.invoke(input))
    }
}
