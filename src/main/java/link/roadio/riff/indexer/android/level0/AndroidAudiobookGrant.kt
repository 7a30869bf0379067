/*
 * Decides whether a granted document tree lies under the shared audiobooks directory by taking the
 * path after the first colon of the tree document ID and comparing its first segment.
 */
package link.roadio.riff.indexer.android.level0

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

internal fun isStandardAudiobooksTree(treeUri: Uri): Boolean {
    val documentId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }
        .getOrNull()
        ?: return false
    // An ID with no colon, or nothing after it, yields an empty path and is rejected.
    val path = documentId.substringAfter(':', missingDelimiterValue = "")
    if (path.isEmpty()) return false
    return path.substringBefore('/') == Environment.DIRECTORY_AUDIOBOOKS
}

/**
 * Returns whether a persisted Android source key is rooted below the standard [Environment.DIRECTORY_AUDIOBOOKS]
 * directory. Malformed identities are not granted tree semantics.
 */
internal fun isStandardAudiobooksTree(sourceKey: String): Boolean =
    runCatching { isStandardAudiobooksTree(android.net.Uri.parse(sourceKey)) }.getOrDefault(false)
