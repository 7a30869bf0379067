/*
 * Describes one indexer artifact and refuses to build it unless the volume id is non-blank and the
 * length is non-negative.
 */
package link.roadio.riff.indexer.core.ipc

/**
 * Metadata of an indexer artifact. [flatBufferSchemaVersion] describes the FlatBuffers schema;
 * [semanticVersion] versions the field interpretation. Both must be positive.
 */
data class IndexerArtifactMetadata(
    val kind: IndexerArtifactKind,
    val volumeId: String,
    val generation: Long,
    val length: Long,
    val flatBufferSchemaVersion: Int,
    val semanticVersion: Int,
    val xxh3: Long,
) {
    /**
     * A failed require throws IllegalArgumentException before the object exists; generation and
     * xxh3 accept any value, including zero or negatives.
     */
    init {
        require(volumeId.isNotBlank()) { "volumeId must not be blank" }
        require(length >= 0) { "length must not be negative" }
        require(flatBufferSchemaVersion > 0) { "FlatBuffer schema version must be positive" }
        require(semanticVersion > 0) { "semantic version must be positive" }
    }
}
