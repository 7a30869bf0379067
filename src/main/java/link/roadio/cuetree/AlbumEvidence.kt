/*
 * Builds an AlbumFact for each listed snapshot index, groups those facts into disc families, and
 * derives comparators, disc numbers, album keys and titles from both. The facts map must be
 * complete before DiscFamilies is built, because the families read it. Every lookup goes through
 * getValue, so only indices in the source list can be ordered or keyed.
 */
package link.roadio.cuetree

/**
 * Album identity over an arbitrary source universe: per-source facts, disc families, and the orders built on them.
 */
internal class AlbumEvidence(
  val snapshot: Snapshot,
  sources: List<Int>,
  val cancellation: Cancellation,
  val vocabulary: CatalogVocabulary = CatalogVocabulary.EMPTY,
) {
  /**
   * Ordinals are derived once from the whole snapshot, then looked up per source as a fallback
   * track number.
   */
  private val filenameOrdinals = FilenameOrdinals.derive(snapshot)
  /**
   * Cancellation is checked before each fact, so a long source list can stop between sources.
   */
  val facts: Map<Int, AlbumFact> = sources.associateWith { source ->
    cancellation.check()
    AlbumFact(source, snapshot.nodes[source], filenameOrdinals[source], vocabulary)
  }
  /**
   * Built after facts, since the families consume the finished map.
   */
  val families = DiscFamilies(snapshot, facts, cancellation, vocabulary)

  /** Source-universe order: disc, track, then name, parent and id as tie-breakers. */
  val order: Comparator<Int> = compareBy(
    { facts.getValue(it).disc ?: families.ordinal(it) ?: Int.MAX_VALUE },
    { facts.getValue(it).track ?: Int.MAX_VALUE },
    { snapshot.nodes[it].name.canonical() },
    { snapshot.nodes[it].parentId?.hi },
    { snapshot.nodes[it].name },
    { snapshot.nodes[it].id.hi }, { snapshot.nodes[it].id.lo },
  )

  /** Universe-local order that puts available sources first. */
  val stable: Comparator<Int> = compareBy(
    { !snapshot.nodes[it].life.available },
    { snapshot.nodes[it].parentId?.hi },
    { snapshot.nodes[it].name.canonical() },
    { snapshot.nodes[it].name },
    { snapshot.nodes[it].id.hi }, { snapshot.nodes[it].id.lo },
  )

  /** The declared disc number, else the source's disc family ordinal. */
  fun disc(source: Int): Int? = facts.getValue(source).disc ?: families.ordinal(source)

  /** Guard-admitted disc-album identity for this one source universe; null leaves the parsed album as the identity. */
  fun key(source: Int): String = families.albumKey(source) ?: facts.getValue(source).album

  /**
   * Disc-family album title where one is admitted, else the source's own album; the smallest non-blank spelling wins.
   */
  fun title(group: List<Int>): String =
    group.map { families.albumTitle(it) ?: facts.getValue(it).displayAlbum }.filter(String::isNotBlank)
      .minWithOrNull(compareBy({ it.canonical() }, { it })) ?: ""

  /** Values EVERY track of [group] agrees on, under EXISTING keys only, excluding title and position keys. */
  fun agreed(group: List<Int>): Map<String, List<String>> {
    val all = group.map { snapshot.nodes[it].attributes }
    // first() throws on an empty group, so callers must pass at least one source.
    val head = all.first()
    // A key is kept only if every track's value equals the head's. Keys the head lacks are never
    // kept, and a key some track lacks fails because its lookup is null. For example, head
    // {genre:[Rock]} and other {genre:[Rock], year:[1990]} gives genre only.
    val got = head.filter { (key, _) ->
      key != "title" && key !in POSITION_KEYS && all.all { it[key] == head[key] }
    }
    // The album entry is replaced by the group's folded title.
    return got + ("album" to listOf(title(group)))
  }

  companion object {
    /**
     * These keys vary per track, so agreed never reports them.
     */
    val POSITION_KEYS = setOf("trackNumber", "trackTotal", "discNumber", "discTotal", "fragment", "totalFragments")
  }
}
