/*
 * Turns string attribute maps into typed values and builds a snapshot's attribute catalog from
 * them. normalizeAttributes splits "n/total" track and disc numbers and takes the year from the
 * date. typed maps each key to a kind. withAttributes collects every value reachable from the
 * snapshot, updates each record's life, and keeps old records that were not seen until they
 * expire.
 */
package link.roadio.cuetree

// Values that fit no known kind are kept as "<key length>:<key><value>" extensions.
internal fun Map<String, List<String>>.typed() = toSortedMap().flatMap { (key, values) ->
  val kind = AttributeKind.entries.firstOrNull { it.key == key && it != AttributeKind.UNKNOWN }
  values.map { value ->
    val numeric = value.toLongOrNull()
    when {
      // A numeric value that isn't a canonical Long becomes an extension: trackNumber "07" parses
      // to 7, but "7" differs from "07", so it becomes "11:trackNumber07".
      kind == null || kind.numeric && (numeric == null || numeric.toString() != value) ->
        AttributeValue(AttributeKind.EXTENSION, "${key.length}:$key$value")
      kind.numeric -> AttributeValue(kind, number = numeric)
      else -> AttributeValue(kind, text = value)
    }
  }
}

@JvmName("typedOf") internal fun typed(attributes: Map<String, List<String>>) = attributes.typed()

// An overriding genre also drops the old genre id.
internal fun Map<String, List<String>>.overlaidBy(override: Map<String, List<String>>): Map<String, List<String>> =
  (if ("genre" in override) this - "genre" - "genreId" else this) + override

@JvmName("normalizedOf") internal fun Map<String, List<String>>.normalizeAttributes() = normalizeAttributes(this)

internal fun normalizeAttributes(attributes: Map<String, List<String>>): Map<String, List<String>> {
  val result = attributes.toMutableMap()
  // trackNumber "3/12" becomes "3", and if trackTotal is missing it is set to "12", taken from the
  // first value only. Values that don't parse, or aren't positive, stay as they are.
  for ((numberKey, totalKey) in listOf("trackNumber" to "trackTotal", "discNumber" to "discTotal")) {
    attributes[numberKey]?.let { values ->
      result[numberKey] = values.map { value ->
        value.substringBefore('/').trim().toLongOrNull()
          ?.takeIf { it > 0 }?.toString() ?: value
      }
      if (totalKey !in result)
        values.firstOrNull()?.substringAfter('/', "")?.trim()?.toLongOrNull()
          ?.takeIf { it > 0 }?.let { result[totalKey] = listOf(it.toString()) }
    }
  }
  // A date such as "1999-05" sets year to "1999" and replaces any year already given.
  attributes.first("date")?.take(4)?.toLongOrNull()?.let { result["year"] = listOf(it.toString()) }
  return result
}

/**
 * Uses this snapshot as its own previous, with the largest possible ttl.
 */
internal fun Snapshot.withCompleteAttributeCatalog() = withAttributes(this, Long.MAX_VALUE)

@JvmName("withAttributesOf") internal fun withAttributes(snapshot: Snapshot, previous: Snapshot, ttl: Long) = snapshot.withAttributes(previous, ttl)

internal fun Snapshot.withAttributes(previous: Snapshot, ttl: Long): Snapshot {
  val already = previous.attributeCatalog.associateBy { it.id }
  val values = mutableMapOf<Long, AttributeValue>()
  val referenced = mutableSetOf<Long>()
  val available = mutableSetOf<Long>()
  fun collect(attributes: Map<String, List<String>>, counted: Boolean, isAvailable: Boolean) {
    attributes.typed().forEach { value ->
      val id = value.id
      // Equal values share an id, so the first one seen is kept.
      values.putIfAbsent(id, value)
      if (counted) referenced += id
      if (counted && isAvailable) available += id
    }
  }
  nodes.forEach { node ->
    collect(node.attributes, true, node.life.available)
    collect(node.sourceEvidence, true, node.life.available)
    node.tables.forEach { table ->
      collect(table.attributes, true, node.life.available)
      table.sections.forEach { collect(it.attributes, true, node.life.available) }
    }
  }
  // Albums count as referencing only when they have sources, and artists and genres only when they
  // have albums. Values that aren't counted still enter the catalog.
  albums.forEach { collect(it.attributes, it.sources.isNotEmpty(), it.life.available) }
  artists.forEach { collect(it.attributes, it.albums.isNotEmpty(), it.life.available) }
  genres.forEach { collect(it.attributes, it.albums.isNotEmpty(), it.life.available) }
  val current = values.map { (id, value) ->
    val source = already[id]
    id to AttributeRecord(
      value, (source?.life ?: Life(generation))
        .referenced(id in referenced, id in available, generation),
    )
  }
  return copy(
    attributeCatalog = (current + already.mapNotNull { (id, value) ->
      if (id in values) return@mapNotNull null
      // An old record not seen this time is observed as absent and dropped once it has expired
      // under ttl. The merged catalog is sorted by id.
      val unseen = value.life.observe(false, generation)
      if (unseen.expired(generation, ttl)) null else id to value.copy(life = unseen)
    }).sortedBy { it.first }.map { it.second },
  )
}
