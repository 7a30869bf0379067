/*
 * Turns configuration documents and user texts into snapshots. A user text is parsed strictly,
 * checked partially against the schema (globals plus the skins it names) and merged over the
 * packaged document by the schema's own merge. The merged document is then validated completely,
 * each skin also against the cross-field rules, and resolved to its globals and active skin.
 * Invalid input throws IllegalArgumentException or IllegalStateException.
 */
package link.roadio.riff.config

internal object ProjectConfiguration {

    /** Skin name to skin; each skin validates and merges as ConfigurationSchema.skin. */
    private object Skins : ConfigurationSchema.Node {
        override fun validate(value: Any, partial: Boolean) =
            value.objectValue().values.forEach { ConfigurationSchema.skin.validate(it, partial) }

        override fun merge(base: Any, overlay: Any): Any {
            val skins = base.objectValue().toMutableMap()
            overlay.objectValue().forEach { (name, skin) ->
                skins[name] = skins[name]?.let { ConfigurationSchema.skin.merge(it, skin) } ?: skin
            }
            return skins.immutableObject()
        }
    }

    /** The whole document; applicationMode is a key only where the packaged document names one. */
    private val schema = ConfigurationSchema.ObjectNode(
        ConfigurationSchema.globals("applicationMode" in PackagedConfiguration.document).fields + ("skins" to Skins),
    )

    /** The user text merged over the packaged document, resolved. */
    fun parse(text: String): ConfigurationSnapshot =
        resolve(schema.merge(PackagedConfiguration.document, overlay(text)))

    /** Merges the user texts in order, later over earlier, into one text; null when there is none. */
    fun mergeUserTexts(texts: Iterable<String>): String? =
        texts.map(::overlay).reduceOrNull { base, overlay -> schema.merge(base, overlay).objectValue() }
            ?.let(::configurationJson)

    fun resolve(document: Map<String, Any?>): ConfigurationSnapshot {
        schema.validate(document, partial = false)
        val skins = objectValue(document.getValue("skins"))
        skins.values.forEach { ConfigurationSchema.validateSemantics(objectValue(it)) }
        val skin = requireNotNull(skins[document.getValue("activeSkin")]) { "Unknown active skin" }
        return ConfigurationSnapshot(immutableObject(document - "skins"), objectValue(skin))
    }

    /** Checks one value at a dotted path of the document or of a skin, as a complete value. */
    fun validateValue(path: String, value: Any) {
        var node: ConfigurationSchema.Node =
            if (path.substringBefore('.') in ConfigurationSchema.skin.fields) ConfigurationSchema.skin else schema
        path.split('.').forEach { key ->
            node = requireNotNull((node as? ConfigurationSchema.ObjectNode)?.fields?.get(key)) { "Unknown configuration path" }
        }
        node.validate(value, partial = false)
    }

    private fun overlay(text: String): Map<String, Any> =
        ConfigJson(text).parse().also { schema.validate(it, partial = true) }
}

/** #RRGGBB (opaque) or #AARRGGBB as an ARGB Int. */
fun parseColor(value: String): Int {
    require(value.length in setOf(7, 9) && value[0] == '#' && value.drop(1).all { it in "0123456789abcdefABCDEF" }) {
        "Expected #RRGGBB or #AARRGGBB color"
    }
    val bits = value.substring(1).toLong(16)
    return (if (value.length == 7) bits or 0xFF000000L else bits).toInt()
}

/**
 * The value at a dotted skin path, each day/night variant resolved by [night] and each
 * wide/narrow variant by [wide], as ConfigurationSnapshot does.
 */
internal fun resolveValue(skin: Map<String, Any>, path: String, wide: Boolean, night: Boolean): Any {
    var value: Any = skin
    path.split('.').forEach { key ->
        value = requireNotNull(value.objectValue()[key]) { "Unknown configuration path: $path" }
        while (value is Map<*, *>) {
            val map = value.objectValue()
            value = when {
                "day" in map && "night" in map -> map.getValue(if (night) "night" else "day")
                "wide" in map && "narrow" in map -> map.getValue(if (wide) "wide" else "narrow")
                else -> break
            }
        }
    }
    return value
}

internal fun <V> Map<String, V>.immutableObject(): Map<String, V> = immutableObject(this)

internal fun objectValue(value: Any?): Map<String, Any> = requireNotNull(value) { "Expected configuration object" }.objectValue()
