/*
 * Builds a one-line file label from a path. It keeps the last segment after either kind of slash
 * and removes control characters and pipes. It caps the label at 88 code points and uses "Current
 * file" when the label is blank.
 */
@file:JvmName("IndexerSourceStatusKt")

package link.roadio.riff.indexer.android.process

internal fun sourceFileStatus(message: String, displayName: String): String {
    val label = displayName.substringAfterLast('/')
        .substringAfterLast('\\')
        .filterNot(Char::isISOControl)
        .replace('|', ' ')
        .trim()
        .ifBlank { "Current file" }
    // Limit by code points so surrogate pairs are never split.
    val end = label.offsetByCodePoints(0, minOf(88, label.codePointCount(0, label.length)))
    return "$message: ${label.substring(0, end)}"
}
