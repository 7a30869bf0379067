/*
 * Builds a CatalogView from the four FlatBuffers tables held by FlatCatalogs, after checking that
 * their headers agree on version, generation, identity scheme and metadata revision. The node,
 * album, artist and genre lists are lazy: each element is decoded only when it is read, and recent
 * results are cached per list. Nested lists and attribute maps are also decoded on demand.
 * Attributes are referenced by Long id and resolved through FlatCatalogs.attribute. Flag words are
 * checked bit by bit, and a failed require rejects the data.
 */
package link.roadio.cuetree

import java.io.IOException
import kotlin.collections.AbstractList
import kotlin.collections.AbstractMap
import link.roadio.cuetree.fbs.Attribute
import link.roadio.cuetree.fbs.MediaId as FbsMediaId
import link.roadio.cuetree.fbs.Node as FbsNode

/**
 * Only failures raised while this expression runs are wrapped, such as header checks and vector
 * lengths. Errors from decoding an element surface later, as raw exceptions, when that element of
 * a returned list is read.
 */
fun readCatalogView(flat: FlatCatalogs): CatalogView = try {
    val mdia = flat.mdia()
    val albm = flat.albm()
    val arts = flat.arts()
    val gnrv = flat.gnrv()
    val headers = listOf(mdia.header(), albm.header(), arts.header(), gnrv.header()).map {
        requireNotNull(it)
    }
    val head = headers.first()
    // All four headers must carry version 12, not just the first.
    require(headers.all { it.version() == FlatCatalogs.FORMAT_VERSION }) { "Unsupported Cuetree format" }
    require(headers.all { it.generation() == head.generation() && it.identityScheme() == head.identityScheme() && it.metadataRevision() == head.metadataRevision() })
    val attributes = boundedList(mdia.attributesLength()) { readCatalogAttribute(requireNotNull(mdia.attributes(it))) }
    val rows = boundedList(mdia.nodesLength()) { i ->
        val n = requireNotNull(mdia.nodes(i))
        // The top three flag bits hold the node kind.
        val kind = NodeKind.entries[n.flags() ushr Flags.KIND_SHIFT]
        val id = readNodeId(n)
        // Ties bit 3 of the flags to the node kind and to the absence of a low id half.
        require(((n.flags() and 8) != 0) == (kind == NodeKind.DIRECTORY || kind == NodeKind.METADATA || kind == NodeKind.FAILEDL1 && id.lo == null && (n.flags() and 4) == 0))
        require((n.flags() and 8) == 0 || id.lo == null)
        // Only fragment nodes may carry begin or end times, so span is null for every other kind.
        require(kind == NodeKind.FRAGMENT || !n.hasBeginUs() && !n.hasEndUs())
        val source = n.source()?.let {
            SourceInfo(
                it.name() ?: throw IllegalArgumentException("Required value was null."),
                it.takeIf { _ -> it.hasModified() }?.modified(),
                it.takeIf { _ -> it.hasSize() }?.size(),
                it.provider(),
                it.locator(),
            )
        }
        val parent = readNodeParent(n)
        val span = if (kind == NodeKind.FRAGMENT) Span(
            n.takeIf { it.hasBeginUs() }?.beginUs(),
            n.takeIf { it.hasEndUs() }?.endUs()
        ) else null
        val attrs = readAttributes(flat, n.attributesLength()) { n.attributes(it) }
        val generation = n.generation()
        val life = Life(generation, n.flags() and 1)
        val tables = readList(n.tablesLength()) { index ->
            val t = requireNotNull(n.tables(index))
            TableObservation(
                t.key() ?: throw IllegalArgumentException("Required value was null."),
                readAttributes(flat, t.attributesLength()) { t.attributes(it) },
                readList(t.sectionsLength()) { sectionIndex ->
                    val s = requireNotNull(t.sections(sectionIndex))
                    Section(
                        s.reference(), Span(
                            s.takeIf { it.hasBeginUs() }?.beginUs(),
                            s.takeIf { it.hasEndUs() }?.endUs()
                        ),
                        readAttributes(flat, s.attributesLength()) { s.attributes(it) },
                    )
                },
            )
        }
        val evidence = readAttributes(flat, n.sourceEvidenceLength()) { n.sourceEvidence(it) }
        // The mask 0xE009 covers bits 15–13 (kind), bit 3 and bit 0 (life). The Node keeps only
        // the remaining bits, so flags 0x2005 become 0x0004.
        Node(kind, id, parent, source, span, attrs, life, n.flags() and 0xE009.inv(), tables, evidence)
    }
    val albums = boundedList(albm.albumsLength()) { i ->
        val a = requireNotNull(albm.albums(i))
        Album(
            a.id(),
            AlbumKind.entries[a.flags() ushr Flags.KIND_SHIFT],
            a.title() ?: throw IllegalArgumentException("Required value was null."),
            readList(a.tracksLength()) { readId(requireNotNull(a.tracks(it))) },
            readList(a.sourcesLength()) { a.sources(it) },
            readAttributes(flat, a.attributesLength()) { a.attributes(it) },
            readLife(a.generation(), a.flags(), 0xE009),
        )
    }
    val artists = boundedList(arts.artistsLength()) { i ->
        val a = requireNotNull(arts.artists(i))
        Artist(
            a.id(),
            a.key() ?: throw IllegalArgumentException("Required value was null."),
            a.name() ?: throw IllegalArgumentException("Required value was null."),
            readList(a.albumsLength()) { a.albums(it) },
            readLife(a.generation(), a.flags(), 9),
        ).also {
            // The attributes read from the table must equal the ones the built Artist exposes.
            require(readAttributes(flat, a.attributesLength()) { a.attributes(it) } == it.attributes)
        }
    }
    val genres = boundedList(gnrv.genresLength()) { i ->
        val g = requireNotNull(gnrv.genres(i))
        Genre(
            GenreRef(g.takeIf { it.hasDictionaryId() }?.dictionaryId(), g.text()),
            g.name() ?: throw IllegalArgumentException("Required value was null."),
            readList(g.albumsLength()) { g.albums(it) },
            readLife(g.generation(), g.flags(), 9),
            g.id(),
        ).also {
            require(readAttributes(flat, g.attributesLength()) { g.attributes(it) } == it.attributes)
        }
    }
    FlatCatalogView(
        flat,
        head.generation(),
        head.identityScheme() ?: throw IllegalArgumentException("Required value was null."),
        head.metadataRevision(),
        rows,
        albums,
        artists,
        genres,
        attributes,
    )
} catch (e: RuntimeException) {
    throw IOException("Invalid Cuetree FlatBuffers cohort", e)
}

// Decodes entries on demand and keeps the most recently used ones cached.
private fun <T> boundedList(count: Int, read: (Int) -> T): List<T> {
    // Lengths outside 0..1,000,000 are rejected before any element is decoded.
    require(count in 0..1_000_000) { "Invalid vector length" }
    return object : AbstractList<T>() {
        override val size = count
        private val cache = BoundedCache()

        /**
         * The lock is needed even for lookups because an access-ordered LinkedHashMap reorders
         * entries on every get. A decoded null is never retained by getOrPut, so it is decoded
         * again on each access.
         */
        override fun get(index: Int): T = synchronized(cache) {
            require(index in 0 until size)
            @Suppress("UNCHECKED_CAST")
            cache.getOrPut(index) { read(index) } as T
        }
    }
}

/**
 * Lower-bound binary search that assumes the keys rise in index order. For keys [2,5,5,9],
 * searching for 5 returns 1, and searching for 6 stops at 3, where 9 ≠ 6, so the result is null.
 */
fun scalarIndex(size: Int, key: (Int) -> Long, wanted: Long): Int? {
    var lo = 0; var hi = size
    while (lo < hi) { val mid = (lo+hi) ushr 1; if (key(mid) < wanted) lo = mid + 1 else hi = mid }
    return lo.takeIf { it < size && key(it) == wanted }
}

// Groups the referenced attribute values by key, resolving them on first access.
private fun readAttributes(
    catalogs: FlatCatalogs,
    count: Int,
    function: (Int) -> Long,
): Map<String, List<String>> = object : AbstractMap<String, List<String>>() {
    // Every referenced attribute is resolved on the first entries or get call. Values that share a
    // key are appended in index order.
    private val valuesByKey by lazy {
        buildMap<String, MutableList<String>> {
            repeat(count) { i ->
                val x = requireNotNull(catalogs.attribute(function(i)))
                val pair = readCatalogAttribute(x).value.entry()
                getOrPut(pair.first) { mutableListOf() } += pair.second
            }
        }
    }

    override val entries get() = valuesByKey.entries
    override operator fun get(key: String) = valuesByKey[key]
    // Answers from the count alone, so the lazy map is not built.
    override fun isEmpty() = count == 0
}

private fun <T> readList(
    count: Int,
    read: (Int) -> T,
): List<T> {
    require(count in 0..1_000_000) { "Invalid vector length" }
    return object : AbstractList<T>() {
        private val length = count

        override val size = length
        /**
         * Nothing is cached here, so each get runs read again.
         */
        override fun get(index: Int): T {
            require(index in 0 until length)
            return read(index)
        }
    }
}

/**
 * Flags may only use bits present in allowed. With allowed 9, flags 8 give Life(generation, 0),
 * while flags 2 fail the require.
 */
private fun readLife(generation: Long, flags: Int, allowed: Int): Life {
    require((flags and allowed.inv()) == 0)
    return Life(generation, flags and 1)
}

private fun readId(id: FbsMediaId): MediaId =
    MediaId(id.hi(), id.takeIf { it.hasLo() }?.lo())

fun readNodeId(n: FbsNode): MediaId =
    MediaId(n.id(), n.takeIf { it.hasMediaLo() }?.mediaLo())

fun readNodeParent(n: FbsNode): MediaId? =
    if (n.hasParentId()) MediaId(n.parentId(), n.takeIf { it.hasParentMediaLo() }?.parentMediaLo()) else null

fun readCatalogAttribute(x: Attribute, verifyIdentity: Boolean = false): AttributeRecord {
    // Fails unless exactly one AttributeKind has this code.
    val kind = AttributeKind.entries.single { it.code == x.kind() }
    val value = AttributeValue(kind, x.valueText(), x.takeIf { it.hasValueLong() }?.valueLong())
    // Checked only when the caller asks. The default false skips the comparison.
    require(!verifyIdentity || value.id == x.id()) { "Attribute ID mismatch" }
    // Bit 3 must be set on every attribute record.
    require((x.flags() and 8) != 0)
    return AttributeRecord(value, readLife(x.generation(), x.flags(), 9))
}
