/*
 * Supplies new streaming hash accumulators, one for each independent digest.
 */
package link.roadio.riff.storage.hash

/** Creates a streaming XXH3-64 accumulator. */
public interface Xxh3Factory {
    public fun create(): Xxh3Stream
}
