/*
 * Groups data roots by lowercased display name, so names that differ only in letter case share one
 * group.
 */
package link.roadio.riff.ui

import link.roadio.riff.storage.root.PortableDataRoot

class DisplayNameGrouping(
    private val source: Iterable<PortableDataRoot>
) : Grouping<PortableDataRoot, String> {
    override fun sourceIterator(): Iterator<PortableDataRoot> = source.iterator()
    override fun keyOf(element: PortableDataRoot): String = element.displayName.lowercase()
}
