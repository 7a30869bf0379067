/*
 * Maps a snapshot node back to a live provider handle plus its span. resolve chooses candidate
 * base media nodes and tries each in order: the playable bases for a fragment, otherwise the node
 * itself. resolveBase climbs parent links to the root to collect names, then asks the root's
 * provider to descend those names and stat the result. The first success wins, an IOException
 * moves on to the next candidate, and cancellation is checked between steps.
 */
package link.roadio.cuetree

import java.io.IOException

class SourceResolver(providers: List<SourceProvider>) {
    /**
     * Provider ids must be unique, because a duplicate id makes put return the earlier entry and
     * require fails.
     */
    private val providers: Map<String, SourceProvider> = buildMap {
        providers.forEach { require(put(it.id, it) == null) }
    }

    fun resolve(
        snapshot: Snapshot,
        index: Int,
        cancellation: Cancellation = Cancellation(),
    ): ResolvedSource {
        require(index in snapshot.nodes.indices)
        val node = snapshot.nodes[index]
        // A fragment carries only a span, so playback comes from its playable base sources, tried
        // in listed order.
        val bases = if (node.kind == NodeKind.FRAGMENT) {
            snapshot.baseSources(node).filter { snapshot.nodes[it].playable }
        } else listOf(index)
        // Only the last IOException is rethrown, while other exception types, such as check
        // failures, escape at once.
        var lastSourceError: IOException? = null
        bases.forEach {
            cancellation.check()
            try {
                return resolveBase(snapshot, it, node.span, cancellation)
            } catch (error: IOException) {
                lastSourceError = error
            }
        }
        // Empty bases, as for a fragment with no playable base, yield the generic error.
        throw lastSourceError ?: IOException("No available source for requested media")
    }

    private fun resolveBase(
        snapshot: Snapshot,
        index: Int,
        span: Span?,
        cancellation: Cancellation,
    ): ResolvedSource {
        var current = index
        var node = snapshot.nodes[current]
        require(node.kind == NodeKind.MEDIA)
        val names = mutableListOf<String>()
        // Revisiting an index throws IllegalStateException instead of looping forever.
        val seen = mutableSetOf<Int>()
        // Names collect leaf first, so root/a/b.flac gives [b.flac, a], which is reversed at 116.
        while (!node.isRoot) {
            cancellation.check()
            names += node.name
            current = snapshot.parentOf(current)
                ?: throw IOException("Missing directory parent")
            check(seen.add(current)) { "Parent cycle" }
            node = snapshot.nodes[current]
        }
        val source = requireNotNull(node.source)
        // A null or unknown provider id raises IOException, so the next base can still be tried.
        val provider = source.provider?.let(providers::get)
            ?: throw IOException("Provider is not configured: ${source.provider}")
        var handle = provider.root(requireNotNull(source.locator))
        for (name in names.asReversed()) {
            cancellation.check()
            // singleOrNull rejects both a missing name and several children that share it.
            handle = provider.children(handle).singleOrNull { it.name == name }
                ?.handle ?: throw IOException("Missing or ambiguous component: $name")
        }
        val info = provider.stat(handle)
        // The live tree may differ from the snapshot, so a directory now at this path is refused.
        if (info.directory) throw IOException("Playback source became a directory")
        return ResolvedSource(provider, handle, span)
    }
}
