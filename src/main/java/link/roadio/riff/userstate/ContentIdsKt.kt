package link.roadio.riff.userstate

/** Sixteen-digit unsigned hexadecimal spelling of an identifier. */
fun Long.contentHex(): String = java.lang.Long.toUnsignedString(this, 16).padStart(16, '0')
