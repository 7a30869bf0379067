/*
 * Holds one configuration as flat dotted-path lookup tables. Globals are stored as given, and the
 * skin is precomputed for each of the four wide/night combinations. value() checks the chosen skin
 * table first and then globals, so a skin path shadows a global one. packaged() builds an instance
 * from a document that carries a skins entry.
 */
package link.roadio.riff.config

internal class ConfigurationSnapshot(
    private val globals: Map<String, Any?>,
    private val skin: Map<String, Any?>,
) {
    private val globalValues = flatten(globals)

    // Indexed by form: bit 0 = wide, bit 1 = night.
    private val skinValues = Array(4) { flatten(skin, it) }

    val activeSkin: String
        get() = globals.getValue("activeSkin") as String

    val applicationMode: String
        get() = globals["applicationMode"] as? String ?: "aaos"

    /**
     * For example, wide=true and night=true pick index 3. A missing or null entry falls back to
     * globals, then throws IllegalStateException.
     */
    fun value(path: String, wide: Boolean = true, night: Boolean = false): Any =
        skinValues[(if (wide) 1 else 0) + if (night) 2 else 0][path]
            ?: globalValues[path]
            ?: error("Unknown configuration path: $path")

    fun number(path: String, wide: Boolean = true, night: Boolean = false): Double =
        (value(path, wide, night) as Number).toDouble()

    /**
     * The threshold is read in the default wide, day form. For example, a threshold of 600 makes
     * 720 wide and 599.5 narrow.
     */
    fun isWide(rootWidthDp: Float): Boolean =
        rootWidthDp >= number("geometry.wideThreshold")

    companion object {
        val SKIN_SECTIONS = setOf("geometry", "typography", "colors", "shape", "behavior")

        fun packaged(document: Map<String, Any?>): ConfigurationSnapshot {
            // Globals receive everything except skins, and only the skins.default entry becomes
            // the skin.
            val skins = objectValue(document.getValue("skins"))
            return ConfigurationSnapshot(
                globals = immutableObject(document - "skins"),
                skin = objectValue(skins.getValue("default")),
            )
        }

        private fun flatten(root: Map<String, Any?>, form: Int? = null): Map<String, Any?> {
            val result = mutableMapOf<String, Any?>()

            fun visit(path: String, input: Any?) {
                var value = input
                if (form != null) {
                    while (value is Map<*, *>) {
                        val map = objectValue(value)
                        value = when {
                            map.containsKey("day") && map.containsKey("night") ->
                                map.getValue(if (form and 2 != 0) "night" else "day")
                            map.containsKey("wide") && map.containsKey("narrow") ->
                                map.getValue(if (form and 1 != 0) "wide" else "narrow")
                            else -> break
                        }
                    }
                }
                // Each prefix is recorded before recursing, so both geometry and
                // geometry.wideThreshold become keys. Variant maps are already resolved to this
                // form's choice.
                result[path] = value
                if (value is Map<*, *>) objectValue(value).forEach { (key, nested) -> visit("$path.$key", nested) }
            }

            root.forEach { (key, value) -> visit(key, value) }
            return immutableObject(result)
        }
    }
}
