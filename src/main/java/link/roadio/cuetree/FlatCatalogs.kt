/*
 * Holds the four catalog files as read-only buffers and answers typed root reads, identity lookups
 * and a parent-to-children tree over MDIA nodes. Opening goes through read, readMapped or
 * readPublishedMapped, which check the file set and each file's embedded name and build the
 * catalog view eagerly. readMapped and read also run publication validation once, and every
 * RuntimeException raised while opening becomes an IOException. The view and the children index
 * are lazy and derived only from the buffers, which no shown code writes. The lookups parse a
 * fresh root on each call instead of caching it.
 */
package link.roadio.cuetree

import java.io.IOException
import java.nio.ByteBuffer
import link.roadio.cuetree.fbs.Albm
import link.roadio.cuetree.fbs.Arts
import link.roadio.cuetree.fbs.Attribute
import link.roadio.cuetree.fbs.Gnrv
import link.roadio.cuetree.fbs.Mdia

/**
 * The four flatbuffer files of a Cuetree catalog (MDIA, ALBM, ARTS, GNRV), held as read-only buffers.
 *
 * Besides the files it carries indexes built on first use: the catalog view and a children index keyed by
 * parent node index with a root sentinel of -1.
 */
class FlatCatalogs private constructor(private val files: Map<String, ByteBuffer>) {
    /** The catalog view, built on first use. */
    private val catalogView: CatalogView by lazy { readCatalogView(this) }
    /** Whether publication validation has already passed. */
    private var publicationValidated = false


    /** Validate the references and semantics required before publication. */
    @Synchronized
    internal fun validateForPublication() {
        // The flag makes validation run at most once per instance, and @Synchronized stops two
        // callers from running it together; if validateFlatCatalogs throws, the flag stays false,
        // so a later call tries again.
        if (!publicationValidated) {
            validateFlatCatalogs(this, view())
            publicationValidated = true
        }
    }

    /**
     * Each call parses from a new read-only view, so callers never share or disturb a buffer
     * position.
     */
    fun mdia(): Mdia = Mdia.getRootAsMdia(buffer("MDIA"))
    fun albm(): Albm = Albm.getRootAsAlbm(buffer("ALBM"))
    fun arts(): Arts = Arts.getRootAsArts(buffer("ARTS"))
    fun gnrv(): Gnrv = Gnrv.getRootAsGnrv(buffer("GNRV"))

    /** A read-only view of one file's bytes. */
    fun buffer(name: String): ByteBuffer = files.getValue(name).asReadOnlyBuffer()
    /**
     * The copy is read through a fresh view, so the position of the stored buffer stays where it
     * was.
     */
    fun bytes(name: String): ByteArray = with(buffer(name)) { ByteArray(remaining()).also(::get) }

    /**
     * The media, fragments and Level 1 failures without flag 8 that share an identity, in MDIA id order.
     * The node kind is stored in the flag bits from 13 up.
     */
    fun sources(id: MediaId): List<Int> {
        // IdOrder.range narrows the node indices by the hi part of the id. The filter then keeps
        // only media, fragments and level-1 failures whose flag bit 8 is clear, and
        // IdOrder.matches checks each one against id. Node index order is kept throughout.
        val nodes = mdia()
        return IdOrder.range(nodes.nodesLength(), { readNodeId(nodes.nodes(it)!!) }, id.hi)
            .filter { index ->
                val node = nodes.nodes(index)!!
                // For example, flags 0x4009 give kind 2 and leave the low bits 1 and 8 set; kinds
                // are compared with NodeKind ordinals, so reordering that enum changes what every
                // node means.
                val kind = node.flags() ushr Flags.KIND_SHIFT
                (kind == NodeKind.MEDIA.ordinal || kind == NodeKind.FRAGMENT.ordinal ||
                    (kind == NodeKind.FAILEDL1.ordinal && (node.flags() and 8) == 0)) &&
                    IdOrder.matches(readNodeId(node), node.flags(), id)
            }
    }

    /** An album entry by identity, or null when the catalog holds none. */
    fun album(id: Long): link.roadio.cuetree.fbs.Album? =
        albm().run { scalarIndex(albumsLength(), { albums(it)!!.id() }, id)?.let(::albums) }

    /** An artist entry by identity, or null when the catalog holds none. */
    fun artist(id: Long): link.roadio.cuetree.fbs.Artist? =
        arts().run { scalarIndex(artistsLength(), { artists(it)!!.id() }, id)?.let(::artists) }

    /** A genre entry by identity, or null when the catalog holds none. */
    fun genre(id: Long): link.roadio.cuetree.fbs.Genre? =
        gnrv().run { scalarIndex(genresLength(), { genres(it)!!.id() }, id)?.let(::genres) }

    /** An attribute entry by identity, or null when the catalog holds none. */
    fun attribute(id: Long): Attribute? =
        mdia().run { scalarIndex(attributesLength(), { attributes(it)!!.id() }, id)?.let(::attributes) }

    /** The children of a parent node index in node index order; -1 names the roots. */
    private val children: Map<Int, List<Int>> by lazy {
        // Directories are keyed by node id, and associateBy keeps the last index for a duplicated
        // id. groupBy walks indices in ascending order, so every child list stays in node index
        // order. A non-fragment whose parent id names no directory makes getValue throw.
        val nodes = mdia()
        val directories = (0..<nodes.nodesLength())
            .filter { nodes.nodes(it)!!.flags() ushr Flags.KIND_SHIFT == NodeKind.DIRECTORY.ordinal }
            .associateBy { readNodeId(nodes.nodes(it)!!) }
        (0..<nodes.nodesLength())
            .groupBy { index ->
                val node = nodes.nodes(index)!!
                // A null parent makes the node a root.
                val parentId = readNodeParent(node)
                when {
                    // -1 cannot clash with a real node index, because indices start at 0.
                    parentId == null -> -1
                    // A fragment hangs under the first source without flag 1, else under the first source.
                    node.flags() ushr Flags.KIND_SHIFT == NodeKind.FRAGMENT.ordinal -> {
                        // sources can also return fragments; this filter drops them, so a fragment
                        // never hangs under another fragment.
                        val candidates = sources(parentId).filter { candidate ->
                            val kind = nodes.nodes(candidate)!!.flags() ushr Flags.KIND_SHIFT
                            kind == NodeKind.MEDIA.ordinal ||
                                (kind == NodeKind.FAILEDL1.ordinal && (nodes.nodes(candidate)!!.flags() and 8) == 0)
                        }
                        // With candidates [4, 7], where only 4 has flag 1 set, the parent is 7; if
                        // both have it, the parent is 4. An empty candidate list makes first()
                        // throw.
                        candidates.firstOrNull { (nodes.nodes(it)!!.flags() and 1) == 0 } ?: candidates.first()
                    }
                    else -> directories.getValue(parentId)
                }
            }
    }

    /**
     * Indices that have no children, leaves included, give an empty list rather than null.
     */
    fun childrenOf(index: Int): List<Int> = children[index] ?: emptyList()
    fun roots(): List<Int> = childrenOf(-1)

    /**
     * The first call runs readCatalogView, and later calls return that same instance.
     */
    fun view(): CatalogView = catalogView

    /**
     * toList copies every list from the view, so the snapshot does not share the view's
     * collections.
     */
    fun snapshot(): Snapshot {
        val view = view()
        return Snapshot(
            view.generation,
            view.identityScheme,
            view.nodes.toList(),
            view.albums.toList(),
            view.artists.toList(),
            view.genres.toList(),
            attributeCatalog = view.attributeCatalog.toList(),
            metadataRevision = view.metadataRevision,
        )
    }

    /**
     * A flatbuffer id without lo maps to a null lo.
     */
    private fun readId(id: link.roadio.cuetree.fbs.MediaId): MediaId =
        MediaId(id.hi(), if (id.hasLo()) id.lo() else null)

    /** Opening and encoding of catalog file sets. */
    companion object {
        const val FORMAT_VERSION = 12L
        // The exact key set readPublishedMapped demands, and the order in which the name check
        // walks the files.
        val names = listOf("MDIA", "ALBM", "ARTS", "GNRV")

        // Each array is copied before wrapping, so later changes the caller makes to its arrays
        // never reach the catalog.
        @Throws(IOException::class)
        fun read(files: Map<String, ByteArray>): FlatCatalogs =
            files
                .mapValues { (_, bytes) ->
                    bytes
                        .copyOf()
                        .let(ByteBuffer::wrap)
                        .asReadOnlyBuffer()
                }.let(::readMapped)

        @Throws(IOException::class)
        fun readMapped(files: Map<String, ByteBuffer>): FlatCatalogs = readPublishedMapped(files).also {
            try {
                // Publication validation runs here, after the view has been built.
                it.validateForPublication()
            } catch (error: RuntimeException) {
                // Only RuntimeException is wrapped; checked exceptions and Errors pass through
                // unchanged.
                throw IOException("Invalid Cuetree files", error)
            }
        }

        @Throws(IOException::class)
        fun readPublishedMapped(files: Map<String, ByteBuffer>): FlatCatalogs {
            // This path builds and checks the view but skips publication validation.
            return try {
                // A missing or extra file fails here, for example a set that also holds a fifth
                // key.
                require(files.keys == names.toSet())
                val wrapped = files.mapValues { (_, buffer) ->
                    require(buffer.isReadOnly) { "Cuetree buffers must be immutable" }
                    // slice rebases index 0 on the caller's current position, so the caller's
                    // position and limit no longer matter.
                    buffer.slice().asReadOnlyBuffer()
                }
                // Each file carries its own name in bytes 4..7.
                for (name in names) {
                    val b = wrapped.getValue(name)
                    // Absolute get on the slice reads offsets 4..7 from its start; the MDIA file,
                    // for example, must hold 'M','D','I','A' there and be at least 12 bytes long.
                    require(b.remaining() >= 12 &&
                        (4..7).map(b::get).map(Byte::toInt).map(Int::toChar).joinToString("") == name)
                }
                // Forcing the view here makes a structural read failure surface as an IOException
                // at open time rather than on a later call.
                FlatCatalogs(wrapped).also { it.view() }
            } catch (error: RuntimeException) {
                throw IOException("Invalid Cuetree files", error)
            }
        }

        /** Encodes a snapshot into a catalog file set. */
        fun encode(input: Snapshot): FlatCatalogs = FlatCatalogs(encodeCatalogFiles(input))
    }
}
