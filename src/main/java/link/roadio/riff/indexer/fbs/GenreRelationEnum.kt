/*
 * Wraps a raw UByte as a typed genre relation kind without boxing. It defines one constant for
 * each known byte value and a table of text names for them.
 */
package link.roadio.riff.indexer.fbs

@JvmInline
public value class GenreRelationEnum(public val value: UByte) {
    public companion object {
        public val BasedOn: GenreRelationEnum = GenreRelationEnum(0u)
        public val BasisFor: GenreRelationEnum = GenreRelationEnum(1u)
        public val Child: GenreRelationEnum = GenreRelationEnum(2u)
        public val DifferentFrom: GenreRelationEnum = GenreRelationEnum(3u)
        public val FacetOf: GenreRelationEnum = GenreRelationEnum(4u)
        public val FollowedBy: GenreRelationEnum = GenreRelationEnum(5u)
        public val Follows: GenreRelationEnum = GenreRelationEnum(6u)
        public val FusionOf: GenreRelationEnum = GenreRelationEnum(7u)
        public val HasFacet: GenreRelationEnum = GenreRelationEnum(8u)
        public val HasFusionGenre: GenreRelationEnum = GenreRelationEnum(9u)
        public val HasPart: GenreRelationEnum = GenreRelationEnum(10u)
        public val Influenced: GenreRelationEnum = GenreRelationEnum(11u)
        public val InfluencedBy: GenreRelationEnum = GenreRelationEnum(12u)
        public val Inspired: GenreRelationEnum = GenreRelationEnum(13u)
        public val InspiredBy: GenreRelationEnum = GenreRelationEnum(14u)
        public val Parent: GenreRelationEnum = GenreRelationEnum(15u)
        public val PartOf: GenreRelationEnum = GenreRelationEnum(16u)
        public val SameAs: GenreRelationEnum = GenreRelationEnum(17u)
        /**
         * Entries are indexed by byte value, so their order must match the constants above. For
         * example, Child has value 2u and names[2] is "child".
         */
        public val names : Array<String> = arrayOf(
            "based_on",
            "basis_for",
            "child",
            "different_from",
            "facet_of",
            "followed_by",
            "follows",
            "fusion_of",
            "has_facet",
            "has_fusion_genre",
            "has_part",
            "influenced",
            "influenced_by",
            "inspired",
            "inspired_by",
            "parent",
            "part_of",
            "same_as")

        /**
         * Any byte can reach this class, from a buffer or from the public constructor. A value of
         * 18u or more has no entry, so indexing names throws instead of returning a name.
         */
        public fun name(e: GenreRelationEnum): String = names[e.value.toInt()]
    }
}
