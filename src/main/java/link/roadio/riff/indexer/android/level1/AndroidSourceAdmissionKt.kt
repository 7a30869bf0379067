/*
 * Computes, once per process, a revision string by hashing the build fingerprint, a fixed string
 * and every regular decoder's name and supported types.
 */
@file:JvmName("AndroidSourceAdmissionKt")

package link.roadio.riff.indexer.android.level1

import android.annotation.SuppressLint
import android.media.MediaCodecList
import android.os.Build
import android.util.Log
import androidx.media3.common.MimeTypes
import link.roadio.riff.storage.hash.nativeXxh3

@get:SuppressLint("WrongConstant")
val sourceCapabilityRevision: String by lazy {
    // Encoders are excluded, so only decoders affect the revision.
    val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot { it.isEncoder }
    val declarations = codecInfos.map { codec ->
        "${codec.name}:${codec.supportedTypes.sorted().joinToString(",")}"
    }.sorted()
    val audioTypes = codecInfos.flatMap { codec ->
        codec.supportedTypes.filter { MimeTypes.isAudio(it) }
    }.toSortedSet()
    Log.i(
        "RiffIndexer",
        "audio_decoder_inventory=${audioTypes.joinToString(",").take(2048)}",
    )
    // The 64-bit hash is written as hex, left-padded to 16 digits.
    val fingerprint = (listOf(Build.FINGERPRINT, "1.12.0-rc01") + declarations)
        .joinToString("\n")
    "SOURCE-CAPABILITIES-V3/${nativeXxh3(fingerprint.toByteArray()).toULong().toString(16).padStart(16, '0')}"
}
