/*
 * Loads the project configuration at most once per instance. A user text is parsed when present.
 * When there is no text, or reading or parsing fails, the packaged snapshot is used, with any
 * failure recorded as a problem code.
 */
package link.roadio.riff.config

import java.io.IOException
import java.util.NoSuchElementException

internal class StartupConfiguration {
    /**
     * Volatile so currentOrNull, which takes no lock, sees the result written inside the
     * synchronized load.
     */
    @Volatile
    private var loaded: ConfigurationLoad? = null

    // Loads once; later calls return the cached result.
    @Synchronized
    fun load(readUserFile: () -> String?): ConfigurationLoad {
        // A cached result wins even when a different reader is passed. A fallback caused by an
        // error is cached too, so it is never retried.
        loaded?.let { return it }

        val load = try {
            readUserFile()
                ?.let { ConfigurationLoad(ProjectConfiguration.parse(it)) }
                ?: ConfigurationLoad(PackagedConfiguration.snapshot)
        } catch (_: IOException) {
            ConfigurationLoad(
                PackagedConfiguration.snapshot,
                ConfigurationProblem.UNREADABLE,
            )
        } catch (_: IllegalArgumentException) {
            ConfigurationLoad(
                PackagedConfiguration.snapshot,
                ConfigurationProblem.INVALID,
            )
        } catch (_: IllegalStateException) {
            ConfigurationLoad(
                PackagedConfiguration.snapshot,
                ConfigurationProblem.INVALID,
            )
        } catch (_: NoSuchElementException) {
            ConfigurationLoad(
                PackagedConfiguration.snapshot,
                ConfigurationProblem.INVALID,
            )
        } catch (_: SecurityException) {
            ConfigurationLoad(
                PackagedConfiguration.snapshot,
                ConfigurationProblem.UNREADABLE,
            )
        }

        loaded = load
        return load
    }

    /**
     * readUserFiles and the merge both run inside load's try, so their exceptions map to the same
     * problem codes.
     */
    fun loadAll(readUserFiles: () -> Iterable<String>): ConfigurationLoad {
        return load { ProjectConfiguration.mergeUserTexts(readUserFiles()) }
    }

    fun currentOrNull(): ConfigurationLoad? = loaded
}
