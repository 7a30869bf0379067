/*
 * Kinds of failure that a configuration load can report.
 */
package link.roadio.riff.config

internal enum class ConfigurationProblem {
    UNREADABLE,
    INVALID,
}
