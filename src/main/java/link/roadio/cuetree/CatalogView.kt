/*
 * Read-only view of one catalog state: nodes, albums, artists, genres and attribute records, with
 * accessors by index built on those lists. Implementations supply the lists, attribute lookup,
 * tree navigation and the availability and source queries. The default accessors index straight
 * into the lists, so an index out of range throws instead of returning a default.
 */
package link.roadio.cuetree

/**
 * Default methods read the list properties on every call, so they always answer from whatever
 * lists the implementation returns at that moment.
 */
public interface CatalogView {
    public val generation: Long

    public val nodes: List<Node>

    public val albums: List<Album>

    public val artists: List<Artist>

    public val genres: List<Genre>

    public val attributeCatalog: List<AttributeRecord>

    public val metadataRevision: String?

    public val identityScheme: String

    public fun attribute(id: Long): AttributeRecord?

    public fun nodeId(index: Int): MediaId =
        nodes[index].id

    public fun nodeKind(index: Int): NodeKind =
        nodes[index].kind

    public fun nodeFlags(index: Int): Int =
        nodes[index].flags

    public fun nodeAvailable(index: Int): Boolean =
        nodes[index].life.available

    public fun nodeParentId(index: Int): MediaId? =
        nodes[index].parentId

    /**
     * A node without a source reports an empty name instead of null.
     */
    public fun nodeSourceName(index: Int): String =
        nodes[index].source?.name.orEmpty()

    /**
     * A missing key gives an empty collection, so the answer is false rather than an error;
     * otherwise value must be one of the entries stored under key.
     */
    public fun nodeHasAttribute(index: Int, key: String, value: String): Boolean =
        value in nodes[index].attributes[key].orEmpty()

    public fun albumId(index: Int): Long =
        albums[index].id

    public fun albumTitle(index: Int): String =
        albums[index].title

    public fun albumAvailable(index: Int): Boolean =
        albums[index].life.available

    public fun albumKind(index: Int): AlbumKind =
        albums[index].kind

    public fun albumSources(index: Int): List<Int> =
        albums[index].sources

    /**
     * Scans every album's source list, so the cost grows with the number of albums and their
     * sources; the indices come back in ascending order.
     */
    public fun albumsForSource(source: Int): List<Int> =
        albums.indices.filter { source in albumSources(it) }

    public fun albumHasAttribute(index: Int, key: String, value: String): Boolean =
        value in albums[index].attributes[key].orEmpty()

    public fun artistId(index: Int): Long =
        artists[index].id

    public fun artistName(index: Int): String =
        artists[index].name

    public fun artistAlbums(index: Int): List<Long> =
        artists[index].albums

    public fun genreId(index: Int): Long =
        genres[index].id

    public fun genreName(index: Int): String =
        genres[index].name

    public fun genreAlbums(index: Int): List<Long> =
        genres[index].albums

    public fun genreDictionaryId(index: Int): Long? =
        genres[index].ref.dictionaryId

    /**
     * Returns -1 when scalarIndex finds no album with this id, so callers must check for -1 before
     * they index albums.
     */
    public fun albumIndex(id: Long): Int {
        return scalarIndex(albums.size, ::albumId, id) ?: -1
    }

    public fun artistIndex(id: Long): Int {
        return scalarIndex(artists.size, ::artistId, id) ?: -1
    }

    public fun genreIndex(id: Long): Int {
        return scalarIndex(genres.size, ::genreId, id) ?: -1
    }

    /**
     * Tree navigation and id-based queries have no default and must be supplied by
     * implementations.
     */
    public fun parentOf(index: Int): Int?

    public fun childrenOf(index: Int): List<Int>

    public fun available(id: MediaId): Boolean

    public fun sources(id: MediaId): List<Int>

    public fun baseSources(fragment: Node): List<Int>
}
