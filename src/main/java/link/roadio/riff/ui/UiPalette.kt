/*
 * Holds the resolved color ints and circle-fill alphas for one theme. night and day pass true or
 * false to config.themed and hand the result to the shared builder, so both themes read the same
 * keys.
 */
package link.roadio.riff.ui

/**
 * The last seven parameters default to earlier ones, so a palette built directly needs only the
 * first twelve. The builder below sets every one explicitly.
 */
data class UiPalette(
  val background: Int,
  val selectBackground: Int,
  val surface: Int,
  val focused: Int,
  val selected: Int,
  val outline: Int,
  val primary: Int,
  val onPrimary: Int,
  val text: Int,
  val muted: Int,
  val positive: Int,
  val error: Int,
  val focusRing: Int = outline,
  val disabledIcon: Int = muted,
  val inactiveIcon: Int = muted,
  val suppressed: Int = muted,
  val accentCircle: Int = primary,
  val circleActiveAlpha: Float = 0.30f,
  val circlePartialAlpha: Float = 0.13f,
) {
  companion object {
    fun night(config: UiConfig): UiPalette = from(config.themed(true))
    fun day(config: UiConfig): UiPalette = from(config.themed(false))

    /**
     * background and selectBackground read the same key, as do onPrimary and text, so each pair
     * always holds equal values in a palette built here.
     */
    private fun from(config: UiConfig): UiPalette =
      UiPalette(
        background = config.color("colors.screenBackground"),
        selectBackground = config.color("colors.screenBackground"),
        surface = config.color("colors.rowSurface"),
        focused = config.color("colors.controlPlate"),
        selected = config.color("colors.rowSurfaceNowPlaying"),
        outline = config.color("colors.nowPlayingBorderColor"),
        primary = config.color("colors.accentActive"),
        onPrimary = config.color("colors.textPrimaryColor"),
        text = config.color("colors.textPrimaryColor"),
        muted = config.color("colors.textSecondaryColor"),
        positive = config.color("colors.positive"),
        error = config.color("colors.error"),
        focusRing = config.color("colors.focusRingColor"),
        disabledIcon = config.color("colors.iconDisabled"),
        inactiveIcon = config.color("colors.iconInactive"),
        suppressed = config.color("colors.textSuppressedColor"),
        accentCircle = config.color("colors.accentCircle"),
        circleActiveAlpha = config.float("colors.circleFillActiveAlpha"),
        circlePartialAlpha = config.float("colors.circleFillPartialAlpha"),
      )
  }
}
