/*
 * Validates a 10-byte ID3v2 header and returns its body size after checking the whole tag against
 * a byte budget and, if given, the source bytes remaining.
 */
package link.roadio.cuegrain

internal object Id3MetadataBudget {
    fun bodySize(
        header: ByteArray,
        offset: Int = 0,
        maximumTagBytes: Int = Limits().metadataBytes,
        remainingSourceBytes: Long? = null
    ): Int {
        require(offset >= 0 && header.size - offset >= 10) { "Incomplete ID3 header" }
        require(header[offset] == 'I'.code.toByte() && header[offset + 1] == 'D'.code.toByte() && header[offset + 2] == '3'.code.toByte()) { "Missing ID3 marker" }
        val version = header[offset + 3].toInt() and 0xff
        require(version in 2..4) { "Unsupported ID3 version" }
        // Bytes 6–9 are syncsafe: each keeps seven bits, so 00 00 02 01 gives 2×128+1 = 257.
        val size = (6..9).map { header[it + offset].toInt() and 0xff }.also { bytes -> require(bytes.all { it and 0x80 == 0 }) { "Invalid ID3 syncsafe size" } }.fold(0) { acc, byte -> acc shl 7 or byte }
        // Only version 4 with flag bit 0x10 adds a 10-byte footer.
        val footer = if (version == 4 && header[offset + 5].toInt() and 0x10 != 0) 10 else 0
        // Long arithmetic; the returned value excludes header and footer.
        val total = 10L + size + footer
        require(maximumTagBytes >= 10 && total <= maximumTagBytes) { "ID3 metadata exceeds budget" }
        require(remainingSourceBytes == null || remainingSourceBytes >= total) { "ID3 metadata exceeds source" }
        return size
    }
}
