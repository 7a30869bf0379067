/*
 * Enumerates the encodings a detection can report: UTF-8, Windows-1251, and OTHER for everything
 * else.
 */
package link.roadio.cuegrain.repair

enum class MojibakeEncoding {
    UTF8,
    WINDOWS_1251,
    OTHER,
}
