/*
 * Maps bit masks to rebuild targets: AU_IA is 1 or 2 combined, and an unknown mask throws.
 */
package link.roadio.riff.indexer.android.process

internal enum class DatabaseRebuild(val mask: Int) {
    AU(1),
    IA(2),
    AU_IA(3);

    companion object {
        fun fromMask(mask: Int): DatabaseRebuild = entries.single { it.mask == mask }
    }
}
