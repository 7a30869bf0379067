/*
 * Maps a stored binding id back to a granted tree URI by hashing each candidate's identity string
 * and comparing it with the id. The resolver-backed constructor feeds persisted read grants,
 * marker lookup and native hashing into the primary constructor's function parameters.
 */
package link.roadio.riff.storage.saf

import android.content.ContentResolver
import android.net.Uri
import link.roadio.riff.storage.hash.nativeXxh3

/**
 * Recovers a live SAF tree URI from its source-root binding id. Each still-granted readable tree is
 * asked for its root identity, and the first tree whose hashed identity matches the binding id wins.
 */
class SourceRootAccess(
    readableTrees: () -> List<String>,
    readIdentity: (String) -> String?,
    private val hash: (ByteArray) -> Long,
) {

    /**
     * Only persisted grants with read permission become candidates. Each identity is read through
     * SourceRootMarker with false as its second argument.
     */
    constructor(resolver: ContentResolver) : this(
        readableTrees = {
            resolver.persistedUriPermissions.filter { it.isReadPermission }.map { it.uri.toString() }
        },
        readIdentity = { SourceRootMarker(resolver).resolve(Uri.parse(it), false) },
        hash = ::nativeXxh3,
    )

    private val readableTrees: () -> List<String> = readableTrees
    private val readIdentity: (String) -> String? = readIdentity

    /** Trees whose identity cannot be read, or whose lookup throws, are skipped. */
    fun resolve(rootBindingId: Long): String? =
        readableTrees().distinct().sorted().firstOrNull { tree ->
            try {
                // Candidates are de-duplicated and sorted first, so if several trees match, the
                // lexicographically smallest URI string wins every time. A null identity rejects
                // the tree without hashing it.
                val identity = readIdentity(tree) ?: return@firstOrNull false
                // The identity is hashed as UTF-8 bytes, so a tree matches only if its binding id
                // was derived with the same encoding and hash.
                hash(identity.toByteArray(Charsets.UTF_8)) == rootBindingId
            } catch (_: Throwable) {
                // Catching Throwable means any failure, errors included, only disqualifies this
                // tree and never aborts the search.
                false
            }
        }
}
