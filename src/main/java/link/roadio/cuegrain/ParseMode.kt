/*
 * STRICT turns ParseContext.oddity reports into errors; COMPATIBLE keeps them as warnings.
 */
package link.roadio.cuegrain

public enum class ParseMode {
  COMPATIBLE,
  STRICT
}
