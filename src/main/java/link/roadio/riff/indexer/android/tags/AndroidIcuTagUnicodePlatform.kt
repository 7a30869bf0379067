/*
 * Supplies NFKC normalisation and case folding from the device's ICU. Its revision string changes
 * with the ICU version, so results can differ between devices.
 */
package link.roadio.riff.indexer.android.tags

import android.icu.lang.UCharacter
import android.icu.text.Normalizer2
import android.icu.util.VersionInfo

import link.roadio.riff.indexer.core.tags.normalization.TagUnicodePlatform

/**
 * Unicode platform backed by Android's built-in ICU. The revision names the
 * ICU version available on the running device.
 */
object AndroidIcuTagUnicodePlatform : TagUnicodePlatform {
    private val nfkcNormalizer = Normalizer2.getNFKCInstance()

    override val revision: String = "ANDROID-ICU-${VersionInfo.ICU_VERSION}"

    override fun nfkc(value: String): String = nfkcNormalizer.normalize(value)

    /**
     * Passing true selects ICU's default folding rather than the Turkic dotted-I variant.
     */
    override fun caseFold(value: String): String =
        UCharacter.foldCase(value, true)
}
