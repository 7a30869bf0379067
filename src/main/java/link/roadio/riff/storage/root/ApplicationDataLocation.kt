/*
 * Two-valued choice of where application data is placed.
 */
package link.roadio.riff.storage.root

enum class ApplicationDataLocation {
    HU,
    SD,
}
