/*
 * Wraps a non-empty run of access units and totals their byte size.
 */
package link.roadio.riff.indexer.android.level2

internal data class CodecInputChunk(val units: List<CodecAccessUnit>) {

  val size: Int = units.sumOf(CodecAccessUnit::size)

  init {
    require(units.isNotEmpty())
  }
}
