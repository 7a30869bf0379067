package link.roadio.cuetree

/** Resolves genre text to a genre reference. */
fun interface GenreResolver {
    /** Resolve the given text; `null` when it has no reference. */
    fun resolve(text: String): GenreRef?
}
