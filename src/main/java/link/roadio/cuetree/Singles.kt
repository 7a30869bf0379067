/*
 * Shared string keys for a source's content kind and duration.
 */
package link.roadio.cuetree

public const val SOURCE_CONTENT_KIND: String = "cuetree.contentKind"
public const val SOURCE_DURATION_US: String = "cuetree.durationUs"
