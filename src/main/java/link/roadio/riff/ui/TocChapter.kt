package link.roadio.riff.ui

/** Table-of-contents entry. */
data class TocChapter(
    val startMs: Long,
    val title: String? = null
)
