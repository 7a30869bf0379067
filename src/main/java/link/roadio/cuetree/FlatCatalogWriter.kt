/*
 * Encodes a catalog snapshot into one FlatBuffers file for each name in FlatCatalogs.names, and
 * returns them as read-only byte buffers keyed by that name. The snapshot is validated first. Its
 * attribute catalog is extended when entries use ids it lacks, then it is ordered once and shared
 * by every file's builder. Albums, artists and genres each go to their own file. The media file
 * carries the nodes, their structure tables, the media buckets and the attribute catalog that
 * records in every file point into by id.
 */
package link.roadio.cuetree

import com.google.flatbuffers.FlatBufferBuilder
import java.nio.ByteBuffer
import link.roadio.cuetree.fbs.Albm
import link.roadio.cuetree.fbs.Arts
import link.roadio.cuetree.fbs.Attribute
import link.roadio.cuetree.fbs.Gnrv
import link.roadio.cuetree.fbs.Header
import link.roadio.cuetree.fbs.Mdia
import link.roadio.cuetree.fbs.MediaBucket
import link.roadio.cuetree.fbs.StructureSection
import link.roadio.cuetree.fbs.StructureTable
import link.roadio.cuetree.fbs.Album as FbsAlbum
import link.roadio.cuetree.fbs.Artist as FbsArtist
import link.roadio.cuetree.fbs.Genre as FbsGenre
import link.roadio.cuetree.fbs.MediaId as FbsMediaId
import link.roadio.cuetree.fbs.Node as FbsNode
import link.roadio.cuetree.fbs.SourceInfo as FbsSourceInfo

fun encodeCatalogFiles(input: Snapshot): Map<String, ByteBuffer> {
    input.validate()
    // Gathers every attribute and evidence entry used anywhere in the snapshot, so their ids can
    // be checked against the catalog before anything is written.
    val embedded = input.nodes.flatMap { node ->
        node.attributes.typed() + node.sourceEvidence.typed() +
            node.tables.flatMap { table ->
                table.attributes.typed() + table.sections.flatMap { it.attributes.typed() }
            }
    } + input.albums.flatMap { it.attributes.typed() } + input.artists.flatMap { it.attributes.typed() } +
        input.genres.flatMap { it.attributes.typed() }
    val catalogIds = input.attributeCatalog.map { it.id }.toSet()
    // Attributes used by entries but missing from the catalog get merged in before encoding.
    val snapshot = if (embedded.any { it.id !in catalogIds }) input.withAttributes(input, Long.MAX_VALUE) else input
    // Every file below is built from this single ordered snapshot, not from the input.
    val value = snapshot.ordered()
    val files = linkedMapOf<String, ByteArray>()
    // Each name gets a fresh builder, and any name other than ALBM, ARTS and MDIA falls to the
    // genre branch.
    FlatCatalogs.names.forEach { name ->
        val b = FlatBufferBuilder(1024)
        // A null string becomes offset 0, which the generated add methods treat as the default, so
        // the field is left absent.
        fun str(s: String?) = if (s != null) b.createString(s) else 0
        // FlatBuffers builds vectors back to front, so offsets are added in reverse to keep list
        // order, and every element must already be finished in the builder.
        fun vec(list: List<Int>): Int { b.startVector(4, list.size, 4); list.asReversed().forEach(b::addOffset); return b.endVector() }
        fun veci(list: List<Int>) = FbsAlbum.createSourcesVector(b, list.toIntArray())
        // Present values are written even when they equal the schema default.
        fun optLong(v: Long?, put: (Long) -> Unit) { if (v != null) { b.forceDefaults(true); put(v); b.forceDefaults(false) } }
        // lo is stored only when non-null, so a reader can tell an absent lo from zero. hi goes
        // through the plain add and is omitted when it equals the schema default.
        fun id(v: MediaId): Int {
            FbsMediaId.startMediaId(b)
            optLong(v.lo) { FbsMediaId.addLo(b, it) }
            FbsMediaId.addHi(b, v.hi)
            return FbsMediaId.endMediaId(b)
        }
        fun values(list: List<Long>): Int { b.startVector(8, list.size, 8); list.asReversed().forEach(b::addLong); return b.endVector() }
        // Attributes are stored as a vector of catalog ids, not as full records, so entries
        // resolving to ids 4 and 9 become the long vector [4, 9].
        fun keys(map: Map<String, List<String>>) = values(map.typed().map { it.id })
        // The header is created before any root table starts, because FlatBuffers cannot build one
        // table while another is open.
        val header = Header.createHeader(b, FlatCatalogs.FORMAT_VERSION, value.generation, str(value.identityScheme), str(value.metadataRevision))
        val root = when (name) {
            "ALBM" -> Albm.createAlbm(b, header, vec(value.albums.map { album ->
                val title = str(album.title)
                // Child strings and vectors are built before createAlbum, because that call opens
                // the table and no other object may be created until it ends.
                val tracks = vec(album.tracks.map { id(it) })
                val sources = veci(album.sources)
                val attrs = keys(album.attributes)
                FbsAlbum.createAlbum(b, album.id, album.flags, title, tracks, sources, attrs, album.life.generation)
            }))
            "ARTS" -> Arts.createArts(b, header, vec(value.artists.map { artist ->
                val attrs = keys(artist.attributes)
                val key = str(artist.key)
                val name = str(artist.name)
                // The artist's albums are written as a plain vector of longs.
                val albums = values(artist.albums)
                FbsArtist.createArtist(b, attrs, artist.id, key, name, albums, artist.life.generation, artist.flags)
            }))
            "MDIA" -> {
                val catalog = vec(value.attributeCatalog.map { record ->
                    val text = str(record.value.text)
                    // Start, add and end are used here instead of a create helper so that the
                    // optional number can be added conditionally through optLong.
                    Attribute.startAttribute(b)
                    Attribute.addId(b, record.id)
                    Attribute.addKind(b, record.value.kind.code)
                    Attribute.addValueText(b, text)
                    optLong(record.value.number) { Attribute.addValueLong(b, it) }
                    Attribute.addGeneration(b, record.life.generation)
                    Attribute.addFlags(b, record.flags)
                    Attribute.endAttribute(b)
                })
                // A node's position in this list is the index that media buckets and album lookups
                // refer to, so nodeOffsets must stay in value.nodes order.
                val nodeOffsets = value.nodes.mapIndexed { index, node ->
                    val info = node.source
                    // Offset 0 leaves the source field absent for nodes without source info.
                    val source = if (info == null) 0 else {
                        val name = str(info.name)
                        val provider = str(info.provider)
                        val locator = str(info.locator)
                        FbsSourceInfo.startSourceInfo(b)
                        FbsSourceInfo.addName(b, name)
                        optLong(info.modified) { FbsSourceInfo.addModified(b, it) }
                        optLong(info.size) { FbsSourceInfo.addSize(b, it) }
                        FbsSourceInfo.addProvider(b, provider)
                        FbsSourceInfo.addLocator(b, locator)
                        FbsSourceInfo.endSourceInfo(b)
                    }
                    val attributes = keys(node.attributes)
                    val evidence = keys(node.sourceEvidence)
                    val tables = vec(node.tables.map { table ->
                        val key = str(table.key)
                        val attrs = keys(table.attributes)
                        val sections = vec(table.sections.map { section ->
                            val reference = str(section.reference)
                            val attrs = keys(section.attributes)
                            StructureSection.startStructureSection(b)
                            StructureSection.addReference(b, reference)
                            optLong(section.span.beginUs) { StructureSection.addBeginUs(b, it) }
                            optLong(section.span.endUs) { StructureSection.addEndUs(b, it) }
                            StructureSection.addAttributes(b, attrs)
                            StructureSection.endStructureSection(b)
                        })
                        StructureTable.createStructureTable(b, key, attrs, sections)
                    })
                    // The album indices for this node are looked up by its position, not by its
                    // id.
                    val albumIndices = veci(value.albumsForSource(index))
                    FbsNode.startNode(b)
                    FbsNode.addAlbumIndices(b, albumIndices)
                    FbsNode.addGeneration(b, node.life.generation)
                    FbsNode.addId(b, node.id.hi)
                    optLong(node.id.lo) { FbsNode.addMediaLo(b, it) }
                    // Parent hi and lo are each optional, and a null parentId omits both.
                    optLong(node.parentId?.hi) { FbsNode.addParentId(b, it) }
                    optLong(node.parentId?.lo) { FbsNode.addParentMediaLo(b, it) }
                    FbsNode.addSource(b, source)
                    optLong(node.span?.beginUs) { FbsNode.addBeginUs(b, it) }
                    optLong(node.span?.endUs) { FbsNode.addEndUs(b, it) }
                    FbsNode.addAttributes(b, attributes)
                    FbsNode.addTables(b, tables)
                    FbsNode.addSourceEvidence(b, evidence)
                    FbsNode.addFlags(b, node.flags)
                    FbsNode.endNode(b)
                }
                val nodes = vec(nodeOffsets)
                // Only nodes with a media id are bucketed, keyed by its hi part and sorted
                // ascending. For nodes whose hi values are 5, none, 3, 5, the buckets are 3 to [2]
                // and 5 to [0, 3].
                val grouped = value.nodes.indices.filter { value.nodes[it].mediaId != null }
                    .groupBy { value.nodes[it].mediaId!!.hi }
                    .toSortedMap()
                val buckets = grouped.map { (mediaId, nodes) ->
                    val indices = veci(nodes)
                    // Forcing defaults keeps a media id of zero from being dropped from its
                    // bucket.
                    b.forceDefaults(true)
                    val bucket = MediaBucket.createMediaBucket(b, mediaId, indices)
                    b.forceDefaults(false)
                    bucket
                }
                val mediaBuckets = vec(buckets)
                Mdia.createMdia(b, header, nodes, mediaBuckets, catalog)
            }
            else -> Gnrv.createGnrv(b, header, vec(value.genres.map { genre ->
                val attrs = keys(genre.attributes)
                val text = str(genre.ref.text)
                val name = str(genre.name)
                val albums = values(genre.albums)
                FbsGenre.startGenre(b)
                FbsGenre.addId(b, genre.id)
                FbsGenre.addAttributes(b, attrs)
                // dictionaryId is written only when present, zero included, which is why the genre
                // is built field by field.
                optLong(genre.ref.dictionaryId) { FbsGenre.addDictionaryId(b, it) }
                FbsGenre.addText(b, text)
                FbsGenre.addName(b, name)
                FbsGenre.addAlbums(b, albums)
                FbsGenre.addGeneration(b, genre.life.generation)
                FbsGenre.addFlags(b, genre.flags)
                FbsGenre.endGenre(b)
            }))
        }
        // The name doubles as the FlatBuffers file identifier, which must be exactly four
        // characters.
        b.finish(root, name)
        // sizedByteArray copies only the finished bytes out of the builder's larger backing
        // buffer.
        files[name] = b.sizedByteArray()
    }
    // The linked map keeps the FlatCatalogs.names order, and each array is exposed read-only so
    // callers cannot alter the encoded bytes.
    return files.mapValues { ByteBuffer.wrap(it.value).asReadOnlyBuffer() }
}
