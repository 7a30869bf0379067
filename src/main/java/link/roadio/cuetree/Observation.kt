package link.roadio.cuetree

import link.roadio.cuegrain.Source

/** One sidecar/media observation. */
public data class Observation(
    val attributes: Map<String, List<String>>,
    val tables: List<TableObservation>,
    val diagnostics: List<Diagnostic>,
    val gainSources: List<Source> = emptyList(),
    val sourceId: String? = null,
    val sourceEvidence: Map<String, List<String>> = emptyMap(),
    val sectionGainSources: Map<String, List<List<Source>>> = emptyMap(),
)
