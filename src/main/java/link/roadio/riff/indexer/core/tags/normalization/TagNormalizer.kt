package link.roadio.riff.indexer.core.tags.normalization

import link.roadio.cuegrain.repair.MojibakeRepairResult
import link.roadio.riff.indexer.core.tags.confusables.OneToOneConfusableMapper

/**
 * Produces display text, canonical text and a 64-bit id for one tag value. Canonical text comes
 * from the Unicode platform and the confusable mapper. The id is the hash of the canonical UTF-8
 * bytes, prefixed with the kind's discriminator byte when it has one. The revision string joins
 * fixed text with the mapper's and the platform's revision fields.
 */
class TagNormalizer(
    private val unicode: TagUnicodePlatform,
    private val xxh3: TagXxh3,
    private val confusables: OneToOneConfusableMapper = OneToOneConfusableMapper.default,
) {
    val revision = "RIFF-TAG-V4/CED-d127078cedef9c6642cbe592dacdd2292b50bb19/CUEGRAIN-0.1.0/${confusables.revision.unicodeVersion}/${confusables.revision.sourceSha256}/${unicode.revision}"

    /**
     * With no repair, the display text equals the input and mojibakeRepaired is false.
     */
    fun normalize(kind: TagKind, value: String): NormalizedTagValue =
        normalize(kind, value, MojibakeRepairResult(value, false))

    // NFKC, case fold, confusable mapping, then NFKC of the case-folded result.
    internal fun normalize(kind: TagKind, raw: String, repaired: MojibakeRepairResult): NormalizedTagValue {
        val stage1 = unicode.nfkc(repaired.value)
        val stage2 = unicode.caseFold(stage1)
        val stage4 = confusables.map(stage2)
        // Folding and normalizing again puts the confusable mapper's output into the same form as
        // stage 2.
        val canonical = unicode.nfkc(unicode.caseFold(stage4))
        var bytes = canonical.encodeToByteArray()
        // The prefix makes the same canonical text under ARTIST and TITLE hash to different ids.
        // GENRE bytes are hashed bare.
        kind.attributeDiscriminator?.let { discriminator ->
            bytes = ByteArray(bytes.size + 1).also {
                it[0] = discriminator
                bytes.copyInto(it, 1)
            }
        }
        return NormalizedTagValue(raw, repaired.value, canonical, xxh3.hash(bytes), repaired.repaired)
    }

    /**
     * Null, empty or whitespace-only input yields null instead of a hashed value.
     */
    fun normalizeOrNull(kind: TagKind, value: String?): NormalizedTagValue? =
        value?.takeIf(String::isNotBlank)?.let { normalize(kind, it) }
}
