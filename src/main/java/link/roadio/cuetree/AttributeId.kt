package link.roadio.cuetree

/** The id of an attribute catalog record ([AttributeValue.id]). */
typealias AttributeId = Long
