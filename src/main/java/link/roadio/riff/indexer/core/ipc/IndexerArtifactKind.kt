/*
 * Names the six artifact kinds that indexer artifact metadata can carry.
 */
package link.roadio.riff.indexer.core.ipc

enum class IndexerArtifactKind { GNRE, MDRG, CUMD, CUAL, CUAR, CUGR }
