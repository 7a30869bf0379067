/*
 * Abstracts a storage backend that turns a locator into a root handle, lists children, stats
 * handles and opens media.
 */
package link.roadio.cuetree

import java.io.IOException

interface SourceProvider {
    val id: String
    @Throws(IOException::class)
    fun children(directory: SourceHandle): List<Child>
    @Throws(IOException::class)
    fun stat(handle: SourceHandle): SourceStat
    fun open(media: SourceHandle): OpenMedia

    /** Optional binding identifier for a handle; providers without one return null. */
    fun bindingId(handle: SourceHandle): Long? = null
    /**
     * SourceResolver starts from this root and then walks children by name, so a failure here ends
     * that candidate.
     */
    @Throws(IOException::class)
    fun root(locator: String): SourceHandle
}
