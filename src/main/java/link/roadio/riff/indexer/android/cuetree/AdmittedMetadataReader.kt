/*
 * Wraps another MetadataReader so that every observation comes back with gain-source evidence,
 * both for the whole input and for each table section. For non-cue inputs, the admission result
 * supplies a decoder hint and a duration. These are merged into the observation's source evidence
 * together with a content-kind marker taken from the genre ids.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuegrain.MediaInput
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.MetadataReader
import link.roadio.cuetree.Observation
import link.roadio.riff.indexer.android.level1.AdmittedAudio
import link.roadio.riff.indexer.android.level1.AndroidReplayGainMetadata

/**
 * Admits the input before detailed tag reading.  Cue inputs are read directly without admission.
 */
class AdmittedMetadataReader(
    private val metadata: MetadataReader,
    private val admit: (MediaInput, Cancellation) -> AdmittedAudio,
) : MetadataReader {
    override fun read(input: MediaInput, hint: String, cancellation: Cancellation): Observation {
        cancellation.check()
        // Cue inputs still get per-section gain evidence, but no decoder hint, duration or content
        // kind.
        if (hint == "cue") return metadata.read(input, hint, cancellation).withFragmentGain()
        val admitted = admit(input, cancellation)
        // Checked again so that a cancellation raised during admission stops the read before the
        // tags are read.
        cancellation.check()
        val observation = metadata.read(input, hint, cancellation).withFragmentGain()
        // A zero or negative duration is dropped rather than recorded; for example, 0 yields no
        // cuetree.durationUs entry.
        val durationUs = admitted.durationUs?.takeIf { it > 0 }
        val durationAttributes = durationUs?.let {
            mapOf("cuetree.durationUs" to listOf(it.toString()))
        } ?: emptyMap()
        val contentKindAttributes =
            if ((observation.attributes["genreId"] ?: emptyList()).any { it == "106833" }) {
                mapOf("cuetree.contentKind" to listOf("book"))
            } else emptyMap()
        return observation.copy(
            sourceEvidence = observation.sourceEvidence +
                AndroidCuetreeSourceEvidence.encode(
                    gain = AndroidReplayGainMetadata.select(observation.gainSources),
                    hint = admitted.decoderHint,
                ) + durationAttributes + contentKindAttributes,
        )
    }

    /**
     * Section i of a table takes its gain sources from index i of that table's list in
     * sectionGainSources. A missing table key or a short list gives an empty source list, and the
     * encoded evidence carries no decoder hint.
     */
    private fun Observation.withFragmentGain(): Observation =
        copy(tables = tables.map { table ->
            table.copy(sections = table.sections.mapIndexed { index, fragment ->
                val fragmentSource = AndroidReplayGainMetadata.select(
                    sectionGainSources[table.key]?.getOrNull(index).orEmpty(),
                )
                fragment.copy(
                    attributes = fragment.attributes +
                        AndroidCuetreeSourceEvidence.encode(fragmentSource, hint = null),
                )
            })
        })
}
