/*
 * Passes an MP3 extractor's sniff and read calls through a budget-checking input wrapper, so ID3
 * header peeks are checked first. A fresh wrapper is built on every call.
 */
package link.roadio.riff.indexer.android.level1

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.mp3.Mp3Extractor

internal class BudgetedMp3Extractor(private val delegate: Mp3Extractor) : Extractor by delegate {
    override fun sniff(input: ExtractorInput): Boolean =
        delegate.sniff(BudgetedId3Input(input))

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int =
        delegate.read(BudgetedId3Input(input), seekPosition)
}
