/*
 * Resolves the XXH3 backend once, on first access, from service-loaded providers, falling back to
 * JvmXxh3Backend when none is available.
 */
package link.roadio.cuetree

import java.util.ServiceLoader

/** XXH3 entry point; uses the single available service backend, or the JVM backend when none is available. */
object Xxh3 {
    val backend: Xxh3Backend by lazy {
        val services =
            ServiceLoader.load(
                Xxh3Backend::class.java,
                Xxh3Backend::class.java.classLoader,
            )
        selectBackend(services)
    }

    internal fun selectBackend(providers: Iterable<Xxh3Backend>): Xxh3Backend {
        val available = providers.filter(Xxh3Backend::isAvailable)
        // Unavailable providers are filtered out first, so two or more available providers is an
        // error instead of an arbitrary pick.
        if (available.size > 1) {
            throw IllegalStateException(
                "Multiple available Cuetree XXH3 backends",
            )
        }
        return available.singleOrNull() ?: JvmXxh3Backend()
    }
}
