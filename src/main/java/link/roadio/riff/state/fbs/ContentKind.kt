/*
 * Wraps a one-byte content kind, Music 0 or Book 1; name indexes names by value, so other values
 * throw.
 */
package link.roadio.riff.state.fbs

@Suppress("unused")
@JvmInline
value class ContentKind(val value: UByte) {

    companion object {
        val Music: ContentKind = ContentKind(0u)
        val Book: ContentKind = ContentKind(1u)
        val names: Array<out String> = arrayOf("MUSIC", "BOOK")

        fun name(e: ContentKind) = names[e.value.toInt()]

    }
}
