/*
 * Loads the startup configuration once per process and caches it in a shared StartupConfiguration,
 * choosing the source by process. The indexer process reads a frozen session from the
 * configuration-session authority, or merges externally discovered user texts itself when no
 * session is present. Other processes ask the configuration authority for a snapshot and read its
 * text through ConfigurationHandoff. The accepted aggregate text is kept so the snapshot provider
 * can pass it on.
 */
package link.roadio.riff.shared.config

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import link.roadio.riff.config.ConfigurationLoad
import link.roadio.riff.config.ConfigurationProblem
import link.roadio.riff.config.PackagedConfiguration
import link.roadio.riff.config.ProjectConfiguration
import link.roadio.riff.config.StartupConfiguration
import link.roadio.riff.storage.root.ApplicationDataStorage

internal object AndroidProjectConfiguration {
    private val startup = StartupConfiguration()
    /**
     * Flipped once by the first caller of takeStartupProblem, so at most one caller per process
     * ever receives the problem.
     */
    private val problemShown = AtomicBoolean()
    /**
     * Volatile because a worker thread writes it inside load while provider threads read it
     * through aggregateText; it is set only inside the startup.load block.
     */
    @Volatile
    private var aggregate: String? = null

    internal fun aggregateText(): String? = aggregate

    fun currentOrNull(): ConfigurationLoad? = startup.currentOrNull()

    /**
     * Returns a configuration problem only the first time it is requested for this process.
     */
    fun takeStartupProblem(): ConfigurationProblem? {
        val problem = startup.currentOrNull()?.problem ?: return null
        return if (problemShown.compareAndSet(false, true)) problem else null
    }

    /**
     * Synchronized so concurrent first callers make only one provider round-trip; an already
     * cached load returns at once on any thread.
     */
    @Synchronized fun load(context: Context): ConfigurationLoad {
        val active = startup.currentOrNull()
        if (active != null) return active
        // A first load makes cross-process calls and may read external files, so it throws
        // IllegalStateException on the main thread.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Load startup configuration on a worker"
        }
        val storage = ApplicationDataStorage(context)
        // Packaged defaults are returned without going through startup.load, so they are not
        // cached and a later call tries again.
        if (storage.activeRootOrNull() == null) return ConfigurationLoad(PackagedConfiguration.snapshot)
        val indexer = Application.getProcessName().endsWith(":indexer")
        val session =
            if (indexer) ConfigurationProviderClient.call(
                context.contentResolver,
                Uri.parse("content://${context.packageName}.configuration-session"),
                "frozen",
            )?.takeIf { it.getBoolean("present") }
            else null
        // The indexer process only uses the frozen session; other processes ask the snapshot authority.
        val load =
            if (indexer) session
            else ConfigurationProviderClient.call(
                context.contentResolver,
                Uri.parse("content://${context.packageName}.configuration"),
                "snapshot",
            ) ?: error("Configuration snapshot authority is unavailable")
        // For an indexer without a session, load is null and text stays null; a malformed handoff
        // throws IOException before startup.load runs.
        val text = load?.let(ConfigurationHandoff::read)
        val result = startup.load {
            // The indexer builds the aggregate itself and validates it against the same byte bound
            // that the handoff enforces.
            if (indexer && session == null) {
                val freshText = ProjectConfiguration
                    .mergeUserTexts(ExternalConfigurationDiscovery(context.contentResolver).readAll())
                ConfigurationHandoff.validate(freshText)
                aggregate = freshText
                return@load freshText
            }
            // The provider reports rejection as a problem name with no text, so the same rejection
            // is raised here as an exception inside startup.load.
            if (load?.getString("problem") == "UNREADABLE") throw IOException("External configuration is unreadable")
            if (load?.getString("problem") == "INVALID") throw IllegalArgumentException("External configuration is invalid")
            aggregate = text
            text
        }
        storage.cacheApplicationMode(result.snapshot.applicationMode)
        result.problem?.let {
            Log.e("RiffConfig", "startup_config_rejected reason=${it.name}")
        }
        return result
    }
}
