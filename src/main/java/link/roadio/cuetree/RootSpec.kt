/*
 * Describes one root to scan; its label defaults to the locator.
 */
package link.roadio.cuetree

data class RootSpec(
  val provider: String,
  val locator: String,
  val label: String = locator,
  val identity: String? = null,
  val initialStat: SourceStat? = null,
  val book: Boolean = false,
) {
  init {
    // A null identity passes, but a blank one fails.
    require(provider.isNotBlank() && locator.isNotBlank() && identity?.isNotBlank() != false)
  }
}
