package link.roadio.cuetree

/** The id of a tree node. */
typealias NodeId = MediaId
