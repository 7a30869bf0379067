/*
 * Lists three restriction sources, one of them UNAVAILABLE, as plain constants.
 */
package link.roadio.riff.player.core.settings

enum class RestrictionSource { AAOS_UXR, PARKING_BRAKE, UNAVAILABLE }
