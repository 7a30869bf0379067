/*
 * Builds one fixed set of allowed glyph drawable names and checks every glyph request against it,
 * so only names listed here can reach the drawable lookup. The set is filled once, first from each
 * AzGroup entry's icon value and then from a literal list. iconDrawableName normalizes a caller's
 * name and rejects anything outside the set.
 */
package link.roadio.riff.ui

/** Drawable names of the A–Z group glyphs plus the remaining interface glyphs. */
private val ICON_DRAWABLES =
    buildSet {
        // AzGroup icons get the "ic_" prefix here, which matches the prefixed form that
        // iconDrawableName checks against.
        AzGroup.entries.forEach { add("ic_${it.icon}") }
        addAll(
            listOf(
                "ic_ai",
                "ic_az_other", "ic_album", "ic_artist", "ic_genre", "ic_playlist", "ic_folder", "ic_audiobook",
                "ic_sort_az", "ic_flip", "ic_settings", "ic_home", "ic_like", "ic_like_filled", "ic_dislike",
                "ic_dislike_filled", "ic_ban", "ic_ban_filled", "ic_bookmark_add", "ic_shuffle", "ic_rew",
                "ic_play", "ic_pause", "ic_fwd", "ic_repeat", "ic_plus", "ic_minus", "ic_no",
                "ic_no_cross",
                "ic_dots", "ic_ok", "ic_cancel", "ic_arrow_up", "ic_arrow_up_dot",
                "ic_arrowhead_up",
                "ic_arrowhead_down", "ic_theme_day", "ic_theme_night", "ic_theme_auto",
                "ic_digit_1",
                "ic_digit_2", "ic_digit_3",
                "ic_scale_0", "ic_scale_1", "ic_scale_2", "ic_scale_3", "ic_scale_4",
                "ic_scale_5", "ic_scale_6", "ic_scale_7", "ic_scale_8", "ic_scale_9",
                "ic_scale_10_6", "ic_scale_11", "ic_scale_auto", "ic_scale_banknote",
                "ic_scale_bidirectional", "ic_scale_card", "ic_scale_card_ruled", "ic_scale_coins",
                "ic_scale_diagonal",
                "ic_scale_eur_5",
                "ic_scale_eur_10", "ic_scale_eur_20", "ic_scale_eur_50", "ic_scale_horizontal",
                "ic_scale_iso_card", "ic_tempo_fast",
                "ic_tempo_normal", "ic_tempo_slow", "ic_yes",
            ),
        )
    }

/** Resolves a Riff glyph identifier to its Android drawable name. */
fun iconDrawableName(name: String): String {
    // Both spellings resolve alike: "play" becomes "ic_play", and "ic_play" is kept as it is.
    val drawable = if (name.startsWith("ic_")) name else "ic_$name"
    // An unlisted name fails with IllegalArgumentException instead of returning a name that has no
    // drawable.
    require(drawable in ICON_DRAWABLES) { "Unknown Riff icon: $name" }
    return drawable
}
