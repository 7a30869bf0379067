/*
 * Holds a scroll index and offset with the page size in use.
 */
package link.roadio.riff.ui

data class SelectorScrollPosition(val index: Int, val offset: Int, val pageSize: Int)
