/*
 * Enumerates settings entries; ordinals follow declaration order, so reordering constants changes
 * them.
 */
package link.roadio.riff.ui

enum class SettingsItem {
    USER,
    LONG_PRESS,
    AUTO_SEARCH,
    IGNORE_LEADING_ARTICLES,
    THEME,
    MORE,
    MEDIA_FOLDERS,
    DIAGONAL,
    DATA_LOCATION,
    DIM_BACKLIGHT,
    REPLAY_GAIN,
    REBUILD_DB,
}
