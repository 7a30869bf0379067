/*
 * Admits a non-null MIME only if it is audio/ followed by token characters, matched
 * case-insensitively.
 */
package link.roadio.riff.indexer.core.media

private val audioMime = Regex("audio/[a-z0-9!#$&^_.+\\-]+", RegexOption.IGNORE_CASE)

/** Accepts any syntactically stable audio MIME without modeling codec names. */
fun isAudioCandidateMime(mime: String?): Boolean = mime?.matches(audioMime) == true
