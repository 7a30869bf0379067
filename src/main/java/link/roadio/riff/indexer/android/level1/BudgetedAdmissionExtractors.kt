/*
 * Wraps another extractor factory and hands back its extractors with each Mp3Extractor replaced by
 * a budget-checking wrapper, so MP3 sniffing and reading run their ID3 header peeks through a size
 * check. Both factory entry points share this one replacement step.
 */
package link.roadio.riff.indexer.android.level1

import android.net.Uri
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mp3.Mp3Extractor

internal class BudgetedAdmissionExtractors(
    private val delegate: ExtractorsFactory = DefaultExtractorsFactory(),
) : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> =
        delegate.createExtractors().map(::guard).toTypedArray()

    override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
        delegate.createExtractors(uri, responseHeaders).map(::guard).toTypedArray()

    /**
     * Only Mp3Extractor instances are wrapped, and every other extractor is passed through
     * unchanged.
     */
    private fun guard(extractor: Extractor): Extractor =
        if (extractor is Mp3Extractor) BudgetedMp3Extractor(extractor) else extractor
}
