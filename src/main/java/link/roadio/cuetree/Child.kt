package link.roadio.cuetree

/**
 * A named child entry with its source handle and optional stat.
 */
data class Child(
    val name: String,
    val handle: SourceHandle,
    val stat: SourceStat? = null,
)
