/*
 * Holds the shared state of one parse: cancellation, an element budget, a byte-read budget and the
 * diagnostics list. Because the counters never reset, one instance serves exactly one parse. Each
 * read first runs check, so every read also counts as an element. Hard errors escape as
 * ParseFailure through fail.
 */
package link.roadio.cuegrain

import java.io.EOFException
import java.util.concurrent.CancellationException

public class ParseContext(
  val input: MediaInput,
  val options: ParseOptions
) {
  val diagnostics = mutableListOf<Diagnostic>()

  private var elements = 0
  /**
   * Total bytes requested so far, charged against totalReadBytes.
   */
  private var consumed = 0L

  fun check() {
    if (options.cancelled() || Thread.currentThread().isInterrupted) {
      throw CancellationException()
    }

    elements += 1

    if (elements > options.limits.elements) {
      fail("LIMIT_ELEMENTS", "Too many parser elements")
    }
  }

  fun read(offset: Long, length: Int): ByteArray {
    check()

    // Comparing with the remaining budget avoids adding to consumed; with a total of 1000 and 900
    // consumed, a 200-byte read fails.
    if (length < 0 || length > options.limits.metadataBytes || length > options.limits.totalReadBytes - consumed) {
      fail("LIMIT_BYTES", "Metadata read budget exceeded")
    }

    // Bytes are charged before the read, so a short read still uses budget.
    consumed += length.toLong()
    val bytes = input.read(offset, length)
    // The lambda throws EOFException itself, so a short read surfaces as EOFException and not
    // IllegalArgumentException.
    require(bytes.size == length) { throw EOFException("MediaInput returned a short read") }

    return bytes
  }

  fun diagnostic(code: String, message: String, location: String? = null, severity: String = "warning") {
    // At the cap the last entry is overwritten with a LIMIT_DIAGNOSTICS marker, so the list never
    // grows past the limit.
    if (diagnostics.size >= options.limits.diagnostics) {
      diagnostics[diagnostics.lastIndex] = Diagnostic(
        code = "LIMIT_DIAGNOSTICS",
        severity = "error",
        input = input.id,
        message = "Further diagnostics omitted after the configured limit"
      )
      return
    }

    diagnostics += Diagnostic(
      code = code,
      severity = severity,
      input = input.id,
      location = location,
      message = message
    )
  }

  fun oddity(code: String, message: String, location: String? = null) {
    diagnostic(code, message, location, if (options.mode == ParseMode.STRICT) "error" else "warning")
  }

  fun fail(code: String, message: String): Nothing {
    throw ParseFailure(code, message)
  }

  fun boundedCount(count: Long, max: Int = options.limits.fields): Int {
    // Accepts 0 through max; -1 or max + 1 fails.
    if (count !in 0..max) {
      fail("LIMIT_COUNT", "Invalid or excessive count: $count")
    }

    return count.toInt()
  }

  fun boundedCount(count: Int, max: Int = options.limits.fields): Int = boundedCount(count.toLong(), max)
}
