/*
 * Repairs mis-decoded text in selected metadata tags by bridging an external encoding detector
 * into the mojibake repair code. Eligible values from the source, its entries and its tables are
 * repaired in one batch. They are then written back by walking those groups in the same order with
 * a shared cursor.
 */
package link.roadio.cuegrain

import link.roadio.cuegrain.repair.MojibakeEncoding
import link.roadio.cuegrain.repair.MojibakeEncodingDetection
import link.roadio.cuegrain.repair.MojibakeEncodingDetector
import link.roadio.cuegrain.repair.MojibakeRepair
import link.roadio.cuegrain.repair.MojibakeRepairResult

fun repairSource(
    source: Source,
    detector: EncodingDetector?,
): Source {
    if (detector == null) return source
    // Charset names are lowercased before matching, so "UTF-8" and "utf8" both map to UTF8, and a
    // null or unlisted charset becomes OTHER.
    val adaptedDetector = object : MojibakeEncodingDetector {
        override val revision: String = "cuegrain-detector"

        override fun detect(input: ByteArray): MojibakeEncodingDetection {
            val detection = detector.detect(input)
            return MojibakeEncodingDetection(
                encoding = when (detection.charset?.lowercase()) {
                    "cp1251", "windows-1251" -> MojibakeEncoding.WINDOWS_1251
                    "utf8", "utf-8" -> MojibakeEncoding.UTF8
                    else -> MojibakeEncoding.OTHER
                },
                isReliable = detection.isReliable,
                bytesConsumed = detection.bytesConsumed,
            )
        }
    }
    val sourceTags = source.tags
    val entryTags = source.entries.flatMap { it.tags }
    val tables = source.tables.flatMap { it.tags }
    val eligible = (sourceTags + entryTags + tables).filter(::isEligible)
    val results: List<MojibakeRepairResult> = MojibakeRepair.repairTrack(eligible.map { it.value }, adaptedDetector)
    // Results are consumed in the same order the eligible tags were collected.
    var index = 0
    // Each eligible tag takes the next result, so this relies on one result per input value in
    // collection order. Reordering the groups in the copy below would shift values onto the wrong
    // tags.
    fun RepairTags(tags: List<Tag>) = tags.map { tag -> if (isEligible(tag)) tag.copy(value = results[index++].value) else tag }
    return source.copy(
        tags = RepairTags(source.tags),
        entries = source.entries.map { entry -> entry.copy(tags = RepairTags(entry.tags)) },
        tables = source.tables.map { table -> table.copy(tags = RepairTags(table.tags)) },
    )
}

private fun isEligible(tag: Tag): Boolean = Metadata.normalized(listOf(tag)).keys.any {
    it in setOf("title", "album", "artist", "albumArtist", "performer", "genre", "composer", "comment")
}
