/*
 * Reads leading track numbers from file names and accepts them only when a directory's files are
 * numbered exactly 1 through n. listedSize checks a raw directory listing and returns that count.
 * derive reads a count stored under SIZE on snapshot directory nodes and rechecks the child files
 * against it. It also cross-checks their album and track tags before mapping each file node index
 * to its ordinal.
 */
package link.roadio.cuetree

object FilenameOrdinals {
    const val SIZE = "cuetree.filenameSequenceSize"
    /**
     * Captures leading digits, optionally after a lone zero and blanks, and requires a separator
     * to follow, so "07 - Intro.flac" gives 7, "0 12.mp3" gives 12 and "7Intro.mp3" gives nothing.
     */
    private val prefix = Regex("^(?:0[ \t]+)?([0-9]+)(?=[ \t._()\\-–—])")
    private val audio = setOf("mp3","mp2","flac","m4a","m4b","mp4","aac","wma","wav","wave","aif","aiff","ape","wv","ogg","opus","alac")
    private val neutral = setOf("jpg","jpeg","png","gif","webp","bmp","txt","log","nfo","pdf","m3u","m3u8","pls","ini","db")

    /**
     * Zero, and digit runs too large for Int, yield null.
     */
    fun ordinal(name: String): Int? = prefix.find(name)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 }

    fun listedSize(entries: List<Pair<String,SourceStat>>, complete: Boolean): Int? {
        if (!complete) return null
        val files = ArrayList<String>()
        for ((name, stat) in entries) {
            if (name.startsWith('.')) continue
            if (stat.directory) return null
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext == "cue" || ext == "toc") return null
            // Any extension that is neither media nor neutral rejects the whole listing.
            if (ext in audio || stat.mediaCandidate == true) files += name else if (ext !in neutral) return null
        }
        val n = files.size
        if (n < 2) return null
        val values = files.map(::ordinal)
        // Nulls sort last, so an unnumbered file or a duplicate breaks equality with 1..n: [2, 1,
        // 3] gives 3, while [1, 1] gives null.
        return if (values.sortedWith(nullsLast(naturalOrder())) == (1..n).toList()) n else null
    }

    // Maps node indices to their filename ordinals for directories whose files form a consistent 1..n sequence.
    fun derive(snapshot: Snapshot): Map<Int, Int> {
        val out = mutableMapOf<Int, Int>()
        val byParent = snapshot.nodes.indices
            .groupBy { snapshot.nodes[it].parentId }
        for (directoryIndex in snapshot.nodes.indices
            .filter { snapshot.nodes[it].kind == NodeKind.DIRECTORY }) {
            val directory = snapshot.nodes[directoryIndex]
            val declared = directory.attributes.first(SIZE)
                ?.toIntOrNull()?.takeIf { it >= 2 } ?: continue
            val children = byParent[directory.id].orEmpty()
            if (children.any {
                    snapshot.nodes[it].kind == NodeKind.DIRECTORY ||
                        snapshot.nodes[it].kind == NodeKind.METADATA ||
                        snapshot.nodes[it].tables.isNotEmpty()
                }) continue
            val files = children.filter { snapshot.nodes[it].source != null && snapshot.nodes[it].kind != NodeKind.FRAGMENT }
            // There must be at least as many files as the stored count.
            if (files.size < declared || files.size < 2) continue
            val ordinals = files.map { ordinal(snapshot.nodes[it].name) }
            if (ordinals.sortedWith(nullsLast(naturalOrder())) != (1..files.size).toList()) continue
            val attrs = files.map { snapshot.nodes[it].attributes }
            val albums = attrs.mapNotNull { attrs ->
                attrs.first("album")?.canonical()
                    ?.takeIf {
                        it.isNotBlank() &&
                            it !in setOf("album", "unknown album", "<unknown>")
                    }
            }.distinct()
            // Blank or placeholder album tags are ignored, and two distinct real albums disqualify
            // the directory.
            if (albums.size > 1) continue
            if (files.indices.any { index ->
                    val number = positive(attrs[index], "trackNumber")
                    number != null && number != ordinals[index]
                }) continue
            if (attrs.any { attrs ->
                    val total = positive(attrs, "trackTotal") ?: attrs.first("trackNumber")?.substringAfter('/', "")?.trim()?.toIntOrNull()?.takeIf { it > 0 }
                    total != null && total != files.size
                }) continue
            for (index in files.indices) {
                // This is never null, because the sequence check already rejected null ordinals.
                out[files[index]] = requireNotNull(ordinals[index])
            }
        }
        return out
    }

    private fun positive(attrs: Map<String,List<String>>, key: String): Int? =
        attrs.first(key)?.substringBefore('/')?.trim()?.toIntOrNull()?.takeIf { it > 0 }
}
