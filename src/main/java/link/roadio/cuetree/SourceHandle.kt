package link.roadio.cuetree

/** Opaque provider-owned reference. */
interface SourceHandle
