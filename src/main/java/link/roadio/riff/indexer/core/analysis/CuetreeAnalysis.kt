/*
 * Spreads analysis records over the catalog nodes that each record's media id is a source of.
 */
package link.roadio.riff.indexer.core.analysis

import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.MediaId

fun AnalysisSnapshot.resolve(snapshot: CatalogView): Map<MediaId, AnalysisRecord> {
    val resolved = linkedMapOf<MediaId, AnalysisRecord>()
    records.forEach { record ->
        snapshot.sources(record.mediaId).forEach { index ->
            val mediaId = snapshot.nodes[index].id
            /**
             * A record whose own id equals the node id always takes the node. A record reached
             * through another source replaces only an entry that is not a direct match, so later
             * indirect records override earlier ones.
             */
            if (mediaId == record.mediaId || resolved[mediaId]?.mediaId != mediaId) resolved[mediaId] = record
        }
    }
    return resolved
}
