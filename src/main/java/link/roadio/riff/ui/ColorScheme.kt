/*
 * Colour theme choice: fixed day or night, or follow the system.
 */
package link.roadio.riff.ui

enum class ColorScheme { DAY, NIGHT, SYSTEM }
