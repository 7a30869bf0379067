package link.roadio.riff.indexer.android.level2

/** One Opus frame as a slice of its packet's bytes. */
data class OpusFrame(
    val data: ByteArray,
    val offset: Int,
    val size: Int,
)
