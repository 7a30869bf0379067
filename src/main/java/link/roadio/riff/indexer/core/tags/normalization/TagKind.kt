/*
 * Tag kinds, each optionally prefixing a byte before hashing canonical text.
 */
package link.roadio.riff.indexer.core.tags.normalization

enum class TagKind(
    internal val attributeDiscriminator: Byte?,
) {
    TITLE(0x02),
    ALBUM(0x05),
    ARTIST(0x06),
    ALBUM_ARTIST(0x07),
    GENRE(null),
}
