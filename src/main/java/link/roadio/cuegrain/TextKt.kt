/*
 * Turns bytes into strings: decodeText decodes one field after a size check and falls back to
 * lenient decoding, while decodeCue picks a charset for a CUE sheet by trying a byte-order mark,
 * then the configured charset, then strict UTF-8, then the detector.
 */
@file:JvmName("TextKt")

package link.roadio.cuegrain

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import link.roadio.cuegrain.repair.CED_MAX_INPUT_BYTES

/**
 * Throws CharacterCodingException on malformed or unmappable bytes rather than substituting
 * replacement characters.
 */
fun strictText(bytes: ByteArray, charset: String): String =
    Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()

fun decodeText(bytes: ByteArray, ctx: ParseContext, prescribed: String? = null): String {
    if (bytes.size > ctx.options.limits.textBytes) ctx.fail("LIMIT_TEXT", "Text field exceeds limit")
    // Invalid bytes yield an error diagnostic and a lenient re-decode with replacement characters;
    // trailing NULs are then trimmed.
    return try { strictText(bytes, prescribed ?: "UTF-8") } catch (_: java.nio.charset.CharacterCodingException) {
        ctx.diagnostic("TEXT_ENCODING_INVALID", "Invalid ${prescribed ?: "UTF-8"} text", severity = "error")
        java.nio.charset.Charset.forName(prescribed ?: "UTF-8").decode(java.nio.ByteBuffer.wrap(bytes)).toString()
    }.trimEnd('\u0000')
}

fun decodeCue(bytes: ByteArray, ctx: ParseContext): DecodedCue {
    // A byte-order mark takes precedence over an explicit charset and detection
    val bom = when {
        bytes.take(4) == listOf<Byte>(0, 0, 0xfe.toByte(), 0xff.toByte()) -> "UTF-32BE" to 4
        bytes.take(4) == listOf<Byte>(0xff.toByte(), 0xfe.toByte(), 0, 0) -> "UTF-32LE" to 4
        bytes.take(3) == listOf(0xef, 0xbb, 0xbf).map { it.toByte() } -> "UTF-8" to 3
        bytes.take(2) == listOf<Byte>(0xff.toByte(), 0xfe.toByte()) -> "UTF-16LE" to 2
        bytes.take(2) == listOf<Byte>(0xfe.toByte(), 0xff.toByte()) -> "UTF-16BE" to 2
        else -> null
    }
    // The mark's bytes are skipped before decoding, so it never appears in the text.
    if (bom != null) return DecodedCue(strictText(bytes.copyOfRange(bom.second, bytes.size), bom.first), bom.first, "bom")
    ctx.options.charset?.let { return DecodedCue(strictText(bytes, it), it, "explicit") }
    try { return DecodedCue(strictText(bytes, "UTF-8"), "UTF-8", "valid-utf8") }
    catch (_: java.nio.charset.CharacterCodingException) {}
    // Only the first 64 KiB go to the detector, and bytesConsumed must fall within that sample.
    val sample = bytes.copyOf(minOf(bytes.size, CED_MAX_INPUT_BYTES))
    val d = ctx.options.detector?.detect(sample)
    if (d?.isReliable == true && d.charset != null && d.bytesConsumed in 0..sample.size) {
        return DecodedCue(strictText(bytes, d.charset), d.charset, "ced", d)
    }
    ctx.fail("ENCODING_REQUIRED", "Legacy CUE encoding is unknown; supply charset or a reliable detector${d?.let { " (candidate=${it.charset}, reliable=${it.isReliable}, bytesConsumed=${it.bytesConsumed})" } ?: ""}")
}
