/*
 * Immutable scan settings whose defaults include a pipeline depth of 3 and a fixed set of media
 * file extensions.
 */
package link.roadio.cuetree

data class ScanOptions(
    val forceRefresh: Boolean = false,
    val metadataRevision: String? = null,
    val pipelineDepth: Int = 3,
    val mediaExtensions: Set<String> = setOf(
        "mp3",
        "flac",
        "ogg",
        "opus",
        "m4a",
        "m4b",
        "mp4",
        "wav",
        "aac",
        "aiff",
        "alac",
    ),
    val directoryListingConcurrency: Int = 1,
)
