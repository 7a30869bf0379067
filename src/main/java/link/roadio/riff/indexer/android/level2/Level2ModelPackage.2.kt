/*
 * Loads Level2 model assets: parses JSON descriptors, memory-maps a model file and checks the hash
 * from nativeXxh3 against a 16-digit lowercase hex string, turns JSON arrays into lists, and
 * computes a logistic sigmoid. The returned buffer is rewound after hashing, so callers read it
 * from the start.
 */
package link.roadio.riff.indexer.android.level2

import android.content.res.AssetManager
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.exp
import link.roadio.riff.storage.hash.nativeXxh3
import org.json.JSONArray
import org.json.JSONObject

internal fun AssetManager.json(path: String): JSONObject =
    open(path).bufferedReader().use { JSONObject(it.readText()) }

internal fun AssetManager.mapAndValidate(path: String, expectedXxh3: String): MappedByteBuffer {
    // startOffset and declaredLength limit the mapping to this asset's own bytes, and the mapping
    // outlives the closed channel.
    val mapped = openFd(path).use { descriptor ->
        FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
            channel.map(FileChannel.MapMode.READ_ONLY, descriptor.startOffset, descriptor.declaredLength)
        }
    }
    require(expectedXxh3.matches(Regex("[0-9a-f]{16}"))) { "Invalid Level2 model checksum" }
    // Formats the hash as unsigned hex, zero-padded to 16 digits, so it matches the expected
    // string.
    val actual = java.lang.Long.toUnsignedString(nativeXxh3(mapped), 16).padStart(16, '0')
    require(actual == expectedXxh3) { "Level2 model checksum mismatch" }
    mapped.position(0)
    return mapped
}

internal fun JSONArray.doubles(): List<Double> = List(length(), this::getDouble)
internal fun JSONArray.longs(): List<Long> = List(length(), this::getLong)
internal fun JSONArray.strings(): List<String> = List(length(), this::getString)
internal fun JSONArray.objects(): List<JSONObject> = List(length(), this::getJSONObject)

/**
 * exp only ever sees a non-positive argument, so it cannot overflow to infinity.
 */
internal fun sigmoid(value: Double): Double =
    if (value >= 0) {
        1 / (1 + exp(-value))
    } else {
        val e = exp(value)
        e / (1 + e)
    }
