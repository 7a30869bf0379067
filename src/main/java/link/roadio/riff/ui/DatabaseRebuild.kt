/*
 * Enumerates the two database rebuild choices, AU and IA, offered in the UI.
 */
package link.roadio.riff.ui

enum class DatabaseRebuild { AU, IA }
