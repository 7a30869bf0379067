/*
 * Publishes CED_MAX_INPUT_BYTES, 65536, as a top-level constant under a fixed JVM facade class
 * name.
 */
@file:JvmName("MojibakeEncodingDetectorKt")

package link.roadio.cuegrain.repair

const val CED_MAX_INPUT_BYTES = 65536
