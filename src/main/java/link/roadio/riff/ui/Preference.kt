/*
 * Track preference state; converted to stored form by constant name.
 */
package link.roadio.riff.ui

enum class Preference {
    NEUTRAL,
    DISLIKED,
    LIKED,
}
