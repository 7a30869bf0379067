/*
 * Detects the encoding of raw bytes with the Compact Encoding Detection wrapper. The charset name
 * it returns is reduced to UTF-8, Windows-1251 or OTHER, and the reliability flag and consumed
 * byte count pass through unchanged.
 */
package link.roadio.riff.indexer.android.tags

import java.util.Locale

import link.roadio.cuegrain.ced.CedEncodingDetector
import link.roadio.cuegrain.repair.MojibakeEncoding
import link.roadio.cuegrain.repair.MojibakeEncodingDetection
import link.roadio.cuegrain.repair.MojibakeEncodingDetector

/**
 * Android detector backed by Cuegrain's Compact Encoding Detection wrapper.
 */
object AndroidCedEncodingDetector : MojibakeEncodingDetector {
    /**
     * The detector is built on the first `detect` call and then reused.
     */
    private val detector by lazy { CedEncodingDetector() }

    override val revision: String = "CUEGRAIN-CED-0.1.0"

    override fun detect(input: ByteArray): MojibakeEncodingDetection {
        val detection = detector.detect(input)
        // A null charset falls through to OTHER, and ROOT-locale uppercasing keeps matching
        // independent of the device language.
        return MojibakeEncodingDetection(
            when (detection.charset?.uppercase(Locale.ROOT)) {
                "UTF-8", "UTF8" -> MojibakeEncoding.UTF8
                "WINDOWS-1251", "CP1251" -> MojibakeEncoding.WINDOWS_1251
                else -> MojibakeEncoding.OTHER
            },
            detection.isReliable,
            detection.bytesConsumed,
        )
    }
}
