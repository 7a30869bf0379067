/*
 * Random-access bytes of one medium. read returns exactly count bytes from offset or throws.
 */
package link.roadio.cuegrain

public interface MediaInput {
    public val id: String
    public val length: Long
    /** Name shown to the user; by default the id. */
    public val displayName: String get() = id
    public fun read(offset: Long, count: Int): ByteArray
}
