/*
 * Bundles a configuration snapshot with an optional load problem, which defaults to null.
 */
package link.roadio.riff.config

internal data class ConfigurationLoad(
    val snapshot: ConfigurationSnapshot,
    val problem: ConfigurationProblem? = null,
)
