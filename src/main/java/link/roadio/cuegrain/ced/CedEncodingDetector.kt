/*
 * Detects the character encoding of a byte array through a native backend that returns three
 * strings: a charset name, a reliability flag and the count of bytes consumed. The companion's
 * initializer must load the native library before any detection runs. On Dalvik it loads the
 * library by name; elsewhere it copies a packaged resource to a temp file and loads that. The
 * returned charset name is kept only when this JVM supports it.
 */
package link.roadio.cuegrain.ced

import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import link.roadio.cuegrain.EncodingDetection
import link.roadio.cuegrain.EncodingDetector

class CedEncodingDetector : EncodingDetector {
    override fun detect(bytes: ByteArray): EncodingDetection {
        // Inputs over 65,536 bytes fail with IllegalArgumentException before native code runs.
        require(bytes.size <= MaxInputBytes)
        val value = detectNative(bytes)
        // Blank or unsupported names become null, and runCatching turns the exception that
        // isSupported throws on illegal names into false.
        val canonical = value[0].takeIf { it.isNotBlank() && runCatching { Charset.isSupported(it) }.getOrDefault(false) }
        return EncodingDetection(
            charset = canonical,
            isReliable = value[1] == "true",
            bytesConsumed = value[2].toInt(),
        )
    }

    private external fun detectNative(bytes: ByteArray): Array<String>

    companion object {
        private const val MaxInputBytes = 64 * 1024
        init {
            // The VM name, not the OS, decides which loading path is used.
            val vm = System.getProperty("java.vm.name", "").contains("Dalvik", ignoreCase = true)
            if (vm) {
                System.loadLibrary("cuegrain_ced")
            } else {
                // Outside Android the library ships as a resource; extract it to a temp file to load it.
                val name = System.mapLibraryName("cuegrain_ced")
                val resourcePath = "/native/$name"
                val input = CedEncodingDetector::class.java.getResourceAsStream(resourcePath)
                require(input != null) { "Native CED backend is not packaged for this platform" }
                val path = Files.createTempFile("cuegrain-ced-", "-$name")
                input.use { Files.copy(it, path, StandardCopyOption.REPLACE_EXISTING) }
                // The copied library is removed only when the JVM exits normally.
                path.toFile().deleteOnExit()
                System.load(path.toAbsolutePath().toString())
            }
        }
    }
}
