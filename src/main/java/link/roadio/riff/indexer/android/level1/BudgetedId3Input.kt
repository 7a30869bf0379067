/*
 * Intercepts full peeks on an extractor input and, when the last ten peeked bytes begin with an
 * ID3 tag header, checks the size it declares against a metadata budget. All other calls go
 * straight to the delegate.
 */
package link.roadio.riff.indexer.android.level1

import androidx.media3.extractor.ExtractorInput
import link.roadio.cuegrain.Id3MetadataBudget
import java.io.IOException

internal class BudgetedId3Input(private val delegate: ExtractorInput) : ExtractorInput by delegate {
    override fun peekFully(target: ByteArray, offset: Int, length: Int) {
        delegate.peekFully(target, offset, length)
        checkHeader(target, offset, length)
    }

    override fun peekFully(
        target: ByteArray,
        offset: Int,
        length: Int,
        allowEndOfInput: Boolean,
    ): Boolean =
        delegate.peekFully(target, offset, length, allowEndOfInput).also {
            if (it) checkHeader(target, offset, length)
        }

    // Predict the ID3 body Media3 will allocate, but leave the delegate stream unchanged.
    private fun checkHeader(target: ByteArray, offset: Int, startLength: Int) {
        // Only small header peeks are checked: a buffer of 10 to 20 bytes filled by 1 to 10 bytes.
        if (target.size !in 10..20 || startLength !in 1..10) return
        val length = offset + startLength
        if (length < 10 || length > target.size) return
        // The header is taken to end where this peek ended. For example, offset 10 and length 10
        // give base 0.
        val base = length - 10
        if (target[base] != 'I'.code.toByte() ||
            target[base + 1] != 'D'.code.toByte() ||
            target[base + 2] != '3'.code.toByte()) {
            return
        }
        // Bytes left after the peek position, plus the 10 header bytes already peeked. It is null
        // when the delegate reports a negative (unknown) length.
        val remaining = delegate.length.takeIf { it >= 0 }?.minus(delegate.peekPosition)?.plus(10)
        try {
            Id3MetadataBudget.bodySize(target, base, remainingSourceBytes = remaining)
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid or oversized ID3 metadata", e)
        }
    }
}
