/*
 * Holds one artwork item's metadata and an optional deferred loader for its bytes.
 */
package link.roadio.cuegrain

public data class Artwork(
    val id: String,
    val mimeType: String,
    val type: Int? = null,
    val description: String? = null,
    val size: Long? = null,
    val externalUrl: String? = null,
    internal val loader: (() -> ByteArray)? = null,
    val frameIndex: Int? = null
) {
    /**
     * Runs the loader on every call; without a loader, as for externally referenced art, it
     * throws.
     */
    public fun readBytes(): ByteArray =
        if (loader != null) loader.invoke() else { throw IllegalArgumentException("External artwork has no embedded bytes") }
}
