/*
 * Holds one typed attribute, hashes it to an id and turns it back into a key and value pair.
 */
package link.roadio.cuetree

import java.nio.ByteBuffer

data class AttributeValue(
  val kind: AttributeKind,
  val text: String? = null,
  val number: Long? = null,
) {
  init {
    require(kind != AttributeKind.UNKNOWN)
    // A numeric kind needs a number and no text, and every other kind needs text and no number.
    if (kind.numeric) require(number != null && text == null)
    else require(text != null && number == null)
  }

  /**
   * The hash input is the kind code byte, then the payload length as a four-byte int, then the
   * payload. The payload is the UTF-8 text or the number as eight big-endian bytes, so equal
   * values always get equal ids.
   */
  val id
    get() = when {
      text != null -> text.toByteArray().let {
        Xxh3.backend.hash(ByteBuffer.allocate(it.size + 5)
          .put(kind.code.toByte()).putInt(it.size).put(it).array())
      }
      else -> ByteBuffer.allocate(8).putLong(number!!).array().let {
        Xxh3.backend.hash(ByteBuffer.allocate(it.size + 5)
          .put(kind.code.toByte()).putInt(it.size).put(it).array())
      }
    }

  internal fun entry() = when {
    kind != AttributeKind.EXTENSION -> kind.key to (text ?: number.toString())
    else -> text!!.let { raw ->
      val separator = raw.indexOf(':')
      require(separator > 0)
      // The extension text "3:keyval" gives key "key" and value "val". The length must be at least
      // 1 and fit in the text after the colon, and the value may be empty.
      val length = raw.substring(0, separator).toInt()
      require(length in 1..raw.length - separator - 1)
      val key = raw.substring(separator + 1, separator + 1 + length)
      key to raw.substring(separator + 1 + length)
    }
  }
}
