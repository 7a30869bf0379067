/*
 * Keyed record of multi-valued attributes together with its list of sections.
 */
package link.roadio.cuetree

data class TableObservation(
    val key: String,
    val attributes: Map<String, List<String>>,
    val sections: List<Section>,
)
