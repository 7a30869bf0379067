package link.roadio.cuetree

/** Durable row kind; availability is separate through [Life]. */
public enum class NodeKind { DIRECTORY, MEDIA, FRAGMENT, METADATA, FAILEDL1 }
