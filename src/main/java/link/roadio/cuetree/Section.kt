/*
 * Pairs an optional reference and a span with attributes that can hold several values per key.
 */
package link.roadio.cuetree

data class Section(val reference: String?, val span: Span, val attributes: Map<String, List<String>>)
