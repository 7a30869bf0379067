/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow.lite), whose native runtime does not
 * load on a desktop JVM: only the members Riff calls. It runs the small dense model that the
 * level-2 asset riff-level2-efficientat-muse-v5.tflite holds in this stand-in's own format (all
 * little-endian): the magic "RL2S"; the input rank and dimensions [members, frames, bins, 1]; the
 * output count; then per output its rank and two dimensions, which of them counts members (0 or
 * 1; the other counts rows), an activation (0 none, 1 tanh), rows x (2 x bins) float weights and
 * rows float biases. Each member's input slice is pooled over its frames into the mean and the
 * standard deviation of every bin, and each output row is the activation of its weights applied
 * to those features plus its bias.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlin.math.tanh

/** A tensor's dimensions. */
class Tensor internal constructor(private val dimensions: IntArray) {
    fun shape(): IntArray = dimensions.clone()
}

class Interpreter(model: ByteBuffer, @Suppress("UNUSED_PARAMETER") options: Options) : AutoCloseable {
    /** Thread count, XNNPACK and cancellation change nothing in this stand-in. */
    class Options {
        fun setNumThreads(threads: Int): Options = apply { require(threads > 0 || threads == -1) }
        fun setUseXNNPACK(use: Boolean): Options = this
        fun setCancellable(cancellable: Boolean): Options = this
    }

    private class Layer(val shape: IntArray, val memberAxis: Int, val activation: Int, val weights: FloatArray, val bias: FloatArray) {
        val rows = shape[1 - memberAxis]
    }

    private val input: IntArray
    private val layers: List<Layer>
    private var closed = false

    init {
        val data = model.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { rewind() }
        require(ByteArray(4).also { data.get(it) }.decodeToString() == "RL2S") { "Not a level-2 model" }
        input = IntArray(data.int) { data.int }
        require(input.size == 4 && input[3] == 1 && input.all { it > 0 }) { "Unsupported input tensor" }
        val features = 2 * input[2]
        layers = List(data.int) {
            val shape = IntArray(data.int) { data.int }
            val memberAxis = data.int
            require(shape.size == 2 && memberAxis in 0..1 && shape[memberAxis] == input[0] && shape.all { it > 0 }) {
                "Unsupported output tensor"
            }
            val rows = shape[1 - memberAxis]
            Layer(shape, memberAxis, data.int, FloatArray(rows * features) { data.float }, FloatArray(rows) { data.float })
        }
        require(!data.hasRemaining()) { "Trailing model bytes" }
    }

    val inputTensorCount: Int get() = 1
    val outputTensorCount: Int get() = layers.size

    fun getInputTensor(index: Int): Tensor = Tensor(input.also { require(index == 0) })
    fun getOutputTensor(index: Int): Tensor = Tensor(layers[index].shape)

    /**
     * Reads the one input from a direct buffer in its own byte order and fills each output given
     * as an array of float rows.
     */
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        check(!closed) { "Interpreter closed" }
        require(inputs.size == 1)
        val (members, frames, bins) = input
        val source = (inputs[0] as ByteBuffer).let { it.duplicate().order(it.order()) }.apply { rewind() }
        require(source.remaining() == members * frames * bins * Float.SIZE_BYTES) { "Input size mismatch" }
        val pooled = Array(members) { member ->
            val sum = DoubleArray(bins)
            val squares = DoubleArray(bins)
            repeat(frames) { frame ->
                repeat(bins) { bin ->
                    val value = source.getFloat(((member * frames + frame) * bins + bin) * Float.SIZE_BYTES).toDouble()
                    sum[bin] += value
                    squares[bin] += value * value
                }
            }
            val mean = DoubleArray(bins) { sum[it] / frames }
            mean + DoubleArray(bins) { sqrt(maxOf(0.0, squares[it] / frames - mean[it] * mean[it])) }
        }
        outputs.forEach { (index, target) ->
            val layer = layers[index]
            @Suppress("UNCHECKED_CAST")
            val array = target as Array<FloatArray>
            require(array.size == layer.shape[0] && array.all { it.size == layer.shape[1] }) { "Output $index shape mismatch" }
            pooled.forEachIndexed { member, features ->
                repeat(layer.rows) { row ->
                    var value = layer.bias[row].toDouble()
                    features.forEachIndexed { k, feature -> value += layer.weights[row * features.size + k] * feature }
                    val result = (if (layer.activation == 1) tanh(value) else value).toFloat()
                    if (layer.memberAxis == 0) array[member][row] = result else array[row][member] = result
                }
            }
        }
    }

    override fun close() {
        closed = true
    }
}
