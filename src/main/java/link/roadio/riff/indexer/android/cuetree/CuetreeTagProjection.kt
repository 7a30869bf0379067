/*
 * Collects title, album, artist, album artist and genre values from an observation's own
 * attributes and from every table and section, repairs them together through track-level mojibake
 * repair, and writes each repaired value back to the same position. Artist fields are then split
 * into explicit lists, and genre is parsed into names plus sorted, distinct numeric ids. The
 * returned copy rebuilds tables and sections by walking the flattened map list in the order it was
 * built, so both walks in project must keep the same order.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.Observation
import link.roadio.cuetree.Section
import link.roadio.cuegrain.repair.MojibakeEncodingDetector
import link.roadio.cuegrain.repair.MojibakeRepair
import link.roadio.riff.indexer.core.tags.genre.GenreParser
import link.roadio.riff.indexer.core.tags.list.TagValueListParser
import link.roadio.riff.indexer.level1.GenreMatcher

internal class CuetreeTagProjection(
    private val matcher: GenreMatcher,
    private val detector: MojibakeEncodingDetector,
) {
    fun project(observation: Observation): Observation {
        val attributeMaps = listOf(observation.attributes) + observation.tables.flatMap { table ->
            listOf(table.attributes) + table.sections.map(Section::attributes)
        }
        // Each non-blank value becomes a TextSlot keyed by map index, field and position in that
        // field's list; blank values get no slot and keep their original text.
        val values = attributeMaps.withIndex().flatMap { (mapIndex, attributes) ->
            TEXT_FIELDS.flatMap { key ->
                attributes[key].orEmpty().withIndex().mapNotNull { (valueIndex, value) ->
                    value.takeIf(String::isNotBlank)?.let { TextSlot(mapIndex, key, valueIndex, it) }
                }
            }
        }
        // Chapter text only gives the repair more context; its results are not mapped back.
        val chapterText = auxiliaryChapterText(observation)
        // Results are read by index below, so only the first values.size entries are used and the
        // trailing chapter-text results are dropped.
        val repairedValues = MojibakeRepair.repairTrack(
            values.map(TextSlot::value) + chapterText,
            detector,
        )
        // The key includes the map index, so the same field in different tables or sections is
        // repaired separately.
        val repair = values.indices.associate { index ->
            with(values[index]) {
                Triple(mapIndex, key, valueIndex) to repairedValues[index].value
            }
        }
        // Keys outside TEXT_FIELDS and blank values pass through unchanged.
        val projectedMaps = attributeMaps.mapIndexed { mapIndex, attributes ->
            attributes.mapValues { (key, values) ->
                values.mapIndexed { valueIndex, value -> repair[Triple(mapIndex, key, valueIndex)] ?: value }
            }.toMutableMap().also { projected ->
                listOf("artist", "albumArtist").forEach { key ->
                    if (key !in projected) return@forEach
                    val list = TagValueListParser.splitExplicit(
                        projected.getValue(key),
                        TagValueListParser.DelimiterPolicy.ARTIST,
                    )
                    // A value that splits into nothing removes the key instead of leaving an empty
                    // list.
                    if (list.isEmpty()) projected.remove(key) else projected[key] = list
                }
                if ("genre" in projected) {
                    val parsed = GenreParser.parse(projected.getValue("genre"), matcher)
                    // Any existing genreId is always discarded here, so ids come only from the
                    // parsed genres.
                    projected.remove("genre")
                    projected.remove("genreId")
                    if (parsed.isNotEmpty()) {
                        projected["genre"] = parsed.map { it.text }
                        // Ids are sorted as numbers before becoming strings; for example, [12, 3,
                        // 12] becomes ["3", "12"].
                        val ids = parsed.flatMap { it.genreIds }.distinct().sorted()
                        if (ids.isNotEmpty()) projected["genreId"] = ids.map(Long::toString)
                    }
                }
            }
        }
        // Maps follow attributeMaps order: the observation, then each table followed by its sections.
        var mapIndex = 1
        val tables = observation.tables.map { table ->
            val attributes = projectedMaps[mapIndex++]
            val sections = table.sections.map { section -> section.copy(attributes = projectedMaps[mapIndex++]) }
            table.copy(attributes = attributes, sections = sections)
        }
        return observation.copy(attributes = projectedMaps[0], tables = tables)
    }

    /**
     * A gain source counts only if some table's key equals its kind, a colon and its index, so the
     * source at index 1 needs a table keyed by its kind followed by ":1".
     */
    private fun auxiliaryChapterText(observation: Observation): List<String> {
        val allowed = observation.tables.map { it.key }.toHashSet()
        return observation.gainSources.withIndex().flatMap { (index, source) ->
            if ("${source.kind}:$index" !in allowed) return@flatMap emptyList<String>()

            val id3 = source.entries.flatMap { entry ->
                entry.tags.filter { it.key == "TIT3" }.map { it.value } +
                    entry.artwork.mapNotNull { it.description }
            }
            // Sorting by id fixes the order in which MP4 titles are fed to the repair.
            val mp4 = source.tables
                .sortedBy { it.id }
                .flatMap { table -> table.tags.filter { it.key == "TIT2" || it.key == "TITLE" }.map { it.value } }

            id3 + mp4
        }.filter(String::isNotBlank)
    }

    /**
     * Records where a value came from, so its repaired text can be put back in the same place.
     */
    private data class TextSlot(
        val mapIndex: Int,
        val key: String,
        val valueIndex: Int,
        val value: String,
    )

    private companion object {
        /**
         * Only these fields are repaired; other attribute keys are copied as they are.
         */
        val TEXT_FIELDS = listOf("title", "album", "artist", "albumArtist", "genre")
    }
}
