package link.roadio.riff.userstate

/** Sixteen-digit unsigned hexadecimal spelling of an identifier. */
fun contentHex(value: Long): String = java.lang.Long.toUnsignedString(value, 16).padStart(16, '0')
