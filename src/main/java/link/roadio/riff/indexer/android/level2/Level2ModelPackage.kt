/*
 * Loads a TensorFlow Lite ensemble model from app assets and turns log-mel spectrograms into
 * calibrated pte, arousal and valence scalars and genre scores. load checks the manifest, checksum
 * entry, tensor shapes and calibrator tables before building an instance. infer then fills one
 * reused direct input buffer and runs the interpreter, and postprocess turns the raw member
 * outputs into a validated AugmentationRecord. The buffer and interpreter are shared per instance,
 * so concurrent infer calls would overwrite each other's input, and close must come last.
 */
package link.roadio.riff.indexer.android.level2

import android.content.Context
import android.content.res.AssetManager
import android.os.SystemClock
import java.io.Closeable
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.indexer.level2.AugmentationGenre
import link.roadio.riff.indexer.level2.AugmentationRecord
import link.roadio.riff.storage.hash.nativeXxh3
import org.json.JSONArray
import org.json.JSONObject
import org.tensorflow.lite.Interpreter

internal class Level2ModelPackage private constructor(
    private val interpreter: Interpreter,
    private val scalarCalibrators: Map<String, LinearCalibrator>,
    private val genreCalibrators: List<GenreCalibrator>,
    private val logVarianceMinimum: Double,
    private val logVarianceMaximum: Double,
    val modelBytes: Long
) : Closeable {
    /**
     * Holds the spectrograms of all three excerpts back to back: 3 × 1000 × 64 floats × 4 bytes =
     * 768,000 bytes, the same float count as LOG_MEL_FLOAT_COUNT. Native order matters because the
     * floats are written through a FloatBuffer view and read back as raw bytes.
     */
    private val input = ByteBuffer.allocateDirect(
        MEMBER_COUNT *
            Level2AudioFeatures.FRAMES *
            Level2AudioFeatures.MEL_BINS *
            Float.SIZE_BYTES
    ).order(ByteOrder.nativeOrder())

    /**
     * Runs one inference and returns the per-member outputs plus elapsed time; any non-finite
     * input or output fails with IllegalArgumentException.
     */
    fun infer(logMel: FloatArray): Level2RawOutput {
        require(logMel.size == Level2AudioFeatures.LOG_MEL_FLOAT_COUNT)
        require(logMel.all(Float::isFinite))
        // clear resets position and limit so the float view starts at byte 0; the put writes
        // through that view without moving this buffer's position, and position(0) keeps the read
        // start at the beginning.
        input.clear()
        input.asFloatBuffer().put(logMel)
        input.position(0)
        val values = Array(FEATURE_COUNT) {
            FloatArray(MEMBER_COUNT)
        }
        val logVariances = Array(FEATURE_COUNT) {
            FloatArray(MEMBER_COUNT)
        }
        val genreLogits = Array(MEMBER_COUNT) {
            FloatArray(GENRE_COUNT)
        }
        // Only the interpreter call is timed, and integer division truncates to whole
        // milliseconds, so 2,499,999 ns reports 2.
        val startedNanoseconds = SystemClock.elapsedRealtimeNanos()
        interpreter.runForMultipleInputsOutputs(
            arrayOf(input),
            mapOf(
                VALUE_OUTPUT to values,
                LOG_VARIANCE_OUTPUT to logVariances,
                GENRE_OUTPUT to genreLogits
            )
        )
        val elapsedMilliseconds = (SystemClock.elapsedRealtimeNanos() - startedNanoseconds) / 1_000_000L
        // Rejects NaN or infinite values in any of the three output arrays before they reach
        // calibration.
        require(
            arrayOf(values, logVariances, genreLogits).all { output ->
                output.all { row -> row.all(Float::isFinite) }
            }
        )
        return Level2RawOutput(values, logVariances, genreLogits, elapsedMilliseconds)
    }

    /**
     * The reported milliseconds cover only this post-processing, including the record's validate
     * call, and not inference.
     */
    fun postprocess(mediaId: MediaId, output: Level2RawOutput): Level2ModelResult {
        val totalStart = SystemClock.elapsedRealtimeNanos()
        // Each FEATURE_NAMES position picks its calibrator by name; getValue would throw on a
        // missing name, but load builds the map from this same list.
        val scalars = FEATURE_NAMES.indices.map { index ->
            scalarValue(
                values = output.values[index],
                logVariances = output.logVariances[index],
                calibrator = scalarCalibrators.getValue(FEATURE_NAMES[index])
            )
        }
        // Each genre's member scores are averaged, mapped through its calibrator and dropped when
        // below threshold; a value equal to the threshold is kept. genreIndex is the calibrator's
        // list position and selects the logit column, which load ties to the manifest's genre_ids
        // order.
        val genres = genreCalibrators.mapIndexedNotNull { genreIndex, calibrator ->
            val mean = output.genreLogits.map { row -> sigmoid(row[genreIndex].toDouble()) }.average()
            val calibrated = calibrator.calibrator.interpolate(mean)
            if (calibrated < calibrator.threshold) {
                null
            } else {
                AugmentationGenre(
                    calibrator.genreId,
                    calibrator.genreId,
                    calibrated.toFloat()
                )
            }
        }.sortedBy(AugmentationGenre::id)
        // The pte, arousal and valence slots read positions 0, 1 and 2 of scalars, following
        // FEATURE_NAMES order.
        val result = AugmentationRecord(
            mediaId = mediaId,
            pte = scalars[0].first,
            pteConfidence = scalars[0].second,
            arousal = scalars[1].first,
            arousalConfidence = scalars[1].second,
            valence = scalars[2].first,
            valenceConfidence = scalars[2].second,
            genres = genres
        ).validate()
        val postprocessMilliseconds = (
            SystemClock.elapsedRealtimeNanos() - totalStart
            ) / 1_000_000L
        return Level2ModelResult(result, postprocessMilliseconds)
    }

    /**
     * Releases the native interpreter; infer must not be called afterwards.
     */
    override fun close() {
        interpreter.close()
    }

    /**
     * Returns the mean clamped to [-1, 1] and a confidence derived from the calibrated spread
     * across members.
     */
    private fun scalarValue(
        values: FloatArray,
        logVariances: FloatArray,
        calibrator: LinearCalibrator
    ): Pair<Float, Float> {
        require(
            values.size == MEMBER_COUNT &&
                logVariances.size == MEMBER_COUNT
        )
        // Mixture mean and variance over the ensemble members, each member contributing its own variance.
        val firstMoment = values.map(Float::toDouble).average()
        // Each log variance is clamped to the bounds read from calibrators.json before exp, so one
        // extreme output cannot overflow or dominate the spread.
        val secondMoment = values.indices.map { member ->
            val variance = exp(
                logVariances[member].toDouble().coerceIn(logVarianceMinimum, logVarianceMaximum)
            )
            variance + values[member].let { value -> value * value }
        }.average()
        // Example: values 0.2, 0.4, 0.6 with variances 0.01 give first moment 0.4, second moment
        // 0.01 + 0.1867 = 0.1967, variance 0.0367 and spread about 0.19; max(0.0, …) absorbs small
        // negative rounding results.
        val variance = max(0.0, secondMoment - firstMoment * firstMoment)
        val uncertainty = calibrator.interpolate(sqrt(variance))
        // Halving the calibrated error gives the confidence loss, so an uncertainty of 0.3 yields
        // 0.85, and 2.0 or more clamps to 0.
        val confidence = (1.0 - uncertainty / 2.0)
            .coerceIn(0.0, 1.0)
        return firstMoment.toFloat().coerceIn(-1.0f, 1.0f) to confidence.toFloat()
    }

    companion object {
        const val MODEL_VERSION = "riff-level2-efficientat-muse-v5"
        const val CPU_THREAD_COUNT = 4
        private const val ASSET_ROOT = "level2"
        private const val MODEL_ASSET =
            "$ASSET_ROOT/riff-level2-efficientat-muse-v5.tflite"
        /**
         * Output tensor indices, used as keys in the map passed to runForMultipleInputsOutputs.
         */
        private const val VALUE_OUTPUT = 0
        private const val LOG_VARIANCE_OUTPUT = 1
        private const val GENRE_OUTPUT = 2
        private const val FEATURE_COUNT = 3
        private const val MEMBER_COUNT = 3
        private const val GENRE_COUNT = 87
        private val FEATURE_NAMES = listOf("pte", "arousal", "valence")

        /**
         * Reads assets in the order manifest, checksum list, model, calibrators and fails with
         * IllegalArgumentException at the first mismatch, so a partially valid asset set never
         * yields an instance.
         */
        fun load(context: Context): Level2ModelPackage {
            val assets = context.assets
            val manifest = assets.json("$ASSET_ROOT/manifest.json")
            require(manifest.getString("schema_version") == "RIFF-L2-MODEL-PACKAGE-V1")
            require(manifest.getString("model_version") == MODEL_VERSION)
            require(manifest.getString("deployment_class") == "public-beta")
            require(manifest.getBoolean("distribution_allowed"))
            require(
                manifest.getJSONArray("feature_order").strings() ==
                    FEATURE_NAMES
            )
            require(manifest.getJSONArray("genre_ids").length() == GENRE_COUNT)
            val checksums = assets.json("$ASSET_ROOT/XXH3SUMS.json")
            // The checksum entry is keyed by the model file name without its directory, and its
            // xxh3 string is passed to mapAndValidate with the model path.
            val xxh3 = checksums.getJSONObject(MODEL_ASSET.substringAfterLast('/'))
                .getString("xxh3")
            val model = assets.mapAndValidate(MODEL_ASSET, xxh3)
            val options = Interpreter.Options()
                .setNumThreads(CPU_THREAD_COUNT)
                .setUseXNNPACK(true)
                .setCancellable(true)
            val interpreter = Interpreter(model, options)
            require(interpreter.inputTensorCount == 1)
            // The input must be exactly members × frames × mel bins × one channel, the same size
            // as the input buffer each instance allocates.
            require(
                interpreter.getInputTensor(0).shape().contentEquals(
                    intArrayOf(
                        MEMBER_COUNT,
                        Level2AudioFeatures.FRAMES,
                        Level2AudioFeatures.MEL_BINS,
                        1
                    )
                )
            )
            require(interpreter.outputTensorCount == 3)
            // Output shapes must agree with the arrays infer allocates: values and log variances
            // are FEATURE_COUNT × MEMBER_COUNT, genre logits MEMBER_COUNT × GENRE_COUNT.
            require(interpreter.getOutputTensor(VALUE_OUTPUT).shape().contentEquals(intArrayOf(FEATURE_COUNT, MEMBER_COUNT)))
            require(interpreter.getOutputTensor(LOG_VARIANCE_OUTPUT).shape().contentEquals(intArrayOf(FEATURE_COUNT, MEMBER_COUNT)))
            require(interpreter.getOutputTensor(GENRE_OUTPUT).shape().contentEquals(intArrayOf(MEMBER_COUNT, GENRE_COUNT)))
            val calibrators = assets.json("$ASSET_ROOT/calibrators.json")
            val logVarianceBounds = calibrators.getJSONArray("log_variance_bounds")
            val scalarObject = calibrators.getJSONObject("scalar")
            // Each scalar calibrator maps a sigma value to an expected absolute error, which
            // scalarValue turns into a confidence.
            val scalarCalibrators = FEATURE_NAMES.associateWith { name ->
                val value = scalarObject.getJSONObject(name)
                LinearCalibrator(
                    x = value.getJSONArray("sigma").doubles(),
                    y = value.getJSONArray("expected_absolute_error").doubles()
                )
            }
            val genres = calibrators.getJSONArray("genre").objects().map { item ->
                val calibrator = item.getJSONObject("calibrator")
                GenreCalibrator(
                    genreId = item.getLong("genre_id"),
                    calibrator = LinearCalibrator(
                        x = calibrator.getJSONArray("probability").doubles(),
                        y = calibrator.getJSONArray("calibrated").doubles()
                    ),
                    threshold = item.getDouble("threshold")
                )
            }
            // The genre calibrators must list the same ids in the same order as the manifest,
            // because postprocess uses each calibrator's list position as its logit column.
            require(genres.map(GenreCalibrator::genreId) == manifest.getJSONArray("genre_ids").longs())
            return Level2ModelPackage(
                interpreter = interpreter,
                scalarCalibrators = scalarCalibrators,
                genreCalibrators = genres,
                logVarianceMinimum = logVarianceBounds.getDouble(0),
                logVarianceMaximum = logVarianceBounds.getDouble(1),
                modelBytes = model.capacity().toLong()
            )
        }
    }
}

/*
 * Loads Level2 model assets: parses JSON descriptors, memory-maps a model file and checks the hash
 * from nativeXxh3 against a 16-digit lowercase hex string, turns JSON arrays into lists, and
 * computes a logistic sigmoid. The returned buffer is rewound after hashing, so callers read it
 * from the start.
 */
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
