/*
 * Settings for one parse; limits bound reads, counts and diagnostics, and cancelled is polled on
 * every ParseContext.check.
 */
package link.roadio.cuegrain

public data class ParseOptions(
  public val mode: ParseMode = ParseMode.COMPATIBLE,
  public val charset: String? = null,
  public val detector: EncodingDetector? = null,
  public val repairMojibake: Boolean = false,
  public val limits: Limits = Limits(),
  public val cancelled: () -> Boolean = { false }
)
