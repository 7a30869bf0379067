/*
 * Reads typed settings by dotted path from a configuration snapshot, with each lookup picking the
 * variant that matches the instance's wide and night flags. Instances never change; resolved and
 * themed return new views over the same snapshot. Companion factories build views from the
 * packaged defaults, the loaded Android project configuration or user text. The validate functions
 * convert one override value to plain maps, lists and Long integers, check it against its path,
 * and then convert it to the type that the matching reader returns.
 */
package link.roadio.riff.ui

import android.content.Context
import link.roadio.riff.config.ConfigurationSnapshot
import link.roadio.riff.config.PackagedConfiguration
import link.roadio.riff.config.ProjectConfiguration
import link.roadio.riff.config.parseColor
import link.roadio.riff.player.core.selection.AiSelectionModelConfig
import link.roadio.riff.player.core.selection.AiSelectionWeights
import link.roadio.riff.shared.config.AndroidProjectConfiguration
import org.json.JSONArray
import org.json.JSONObject

/**
 * The wide and night flags default to true and false, so views built by the factories read the
 * wide, day variant until resolved or themed is called.
 */
class UiConfig private constructor(
    private val snapshot: ConfigurationSnapshot,
    val wide: Boolean = true,
    val night: Boolean = false,
) {
    val activeSkin: String
        get() = snapshot.activeSkin

    /**
     * The wide flag is recomputed by the snapshot from the root width, while night is taken as
     * passed, so calling this again on a resize keeps both flags current.
     */
    fun resolved(rootWidthDp: Float, night: Boolean): UiConfig =
        UiConfig(snapshot, snapshot.isWide(rootWidthDp), night)

    fun themed(night: Boolean): UiConfig = UiConfig(snapshot, wide, night)

    /**
     * Typed readers cast without fallback, so a missing path or a value of another type throws
     * instead of returning a default.
     */
    fun float(path: String): Float = (value(path) as Number).toFloat()

    fun int(path: String): Int = (value(path) as Number).toInt()

    fun long(path: String): Long = (value(path) as Number).toLong()

    fun boolean(path: String): Boolean = value(path) as Boolean

    fun string(path: String): String = value(path) as String

    fun color(path: String): Int = parseColor(string(path))

    /**
     * Each element is cast one at a time, so a single non-number entry makes the whole read fail.
     */
    fun intList(path: String): List<Int> = (value(path) as List<*>).map { (it as Number).toInt() }

    fun floatList(path: String): List<Float> = (value(path) as List<*>).map { (it as Number).toFloat() }

    /**
     * Each entry must be a string that parseColor accepts.
     */
    fun colorArray(path: String): IntArray = (value(path) as List<*>).map { parseColor(it as String) }.toIntArray()

    // Entries are hexadecimal strings.
    fun alphaByteList(path: String): List<Int> = (value(path) as List<*>).map { (it as String).toInt(16) }

    /**
     * Ids are stored as decimal strings and turned into Longs, so duplicates collapse into one set
     * entry, and a non-numeric string throws NumberFormatException.
     */
    fun excludedGenreIds(): Set<Long> = (value("player.excludedGenreIds") as List<*>).map { (it as String).toLong() }.toSet()

    fun aiSelectionModel(): AiSelectionModelConfig {
        val value = value("ai.selectionModel")
        return selectionModel(value as Map<*, *>)
    }

    /**
     * Every reader goes through here, so this instance's wide and night flags choose the variant
     * for all lookups.
     */
    private fun value(path: String): Any? = snapshot.value(path, wide, night)

    companion object {
        const val OVERRIDE_FILE_NAME = "ui_config.json"

        // Built once from the packaged snapshot with the default flags.
        private val packaged = UiConfig(PackagedConfiguration.snapshot)

        // Returns the same shared packaged instance on every call.
        fun defaults(context: Context): UiConfig = packaged

        fun load(context: Context): UiConfig = UiConfig(AndroidProjectConfiguration.load(context).snapshot)

        fun currentOrNull(): UiConfig? = AndroidProjectConfiguration.currentOrNull()?.let { UiConfig(it.snapshot) }

        internal fun fromUserText(text: String): UiConfig = UiConfig(ProjectConfiguration.parse(text))

        // Conversion runs before validation, so the check sees plain maps and lists with Long
        // integers, and the converted value is returned.
        private fun validated(path: String, value: Any): Any =
            jsonValue(value).also { ProjectConfiguration.validateValue(path, it) }

        // Converts org.json values into plain maps and lists, widening Int to Long.
        private fun jsonValue(value: Any): Any = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { key -> jsonValue(value.get(key)) }
            is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
            is List<*> -> value.map { jsonValue(requireNotNull(it)) }
            is Int -> value.toLong()
            else -> value
        }

        internal fun validateAiSelectionModel(value: Any): AiSelectionModelConfig =
            selectionModel(validated("ai.selectionModel", value) as Map<*, *>)

        // number reads top-level keys and weight reads the nested weights map, so any missing key
        // or non-number value throws. pteMinimumGroupSize is truncated toward zero, so 3.7 becomes
        // 3.
        private fun selectionModel(value: Map<*, *>): AiSelectionModelConfig {
            fun number(key: String): Double = (value[key] as Number).toDouble()
            val weights = value["weights"] as Map<*, *>
            fun weight(key: String): Double = (weights[key] as Number).toDouble()
            return AiSelectionModelConfig(
                temperature = number("temperature"),
                axisMinimumSpan = number("axisMinimumSpan"),
                pteMinimumGroupSize = number("pteMinimumGroupSize").toInt(),
                directoryDecay = number("directoryDecay"),
                historyDecay = number("historyDecay"),
                weights = AiSelectionWeights(
                    arousalDistance = weight("arousalDistance"),
                    valenceDistance = weight("valenceDistance"),
                    pteDistance = weight("pteDistance"),
                    trackLikeDeficit = weight("trackLikeDeficit"),
                    trackDislikePenalty = weight("trackDislikePenalty"),
                    directoryLikeDeficit = weight("directoryLikeDeficit"),
                    directoryDislikePenalty = weight("directoryDislikePenalty"),
                    albumLikeDeficit = weight("albumLikeDeficit"),
                    albumDislikePenalty = weight("albumDislikePenalty"),
                    artistLikeDeficit = weight("artistLikeDeficit"),
                    artistDislikePenalty = weight("artistDislikePenalty"),
                    genreLikeDeficit = weight("genreLikeDeficit"),
                    genreDislikePenalty = weight("genreDislikePenalty"),
                    playHistoryPenalty = weight("playHistoryPenalty"),
                ),
            )
        }

        // Entries are hexadecimal strings, so "80" becomes 128.
        internal fun validateAiHeatmapAlphaMap(value: Any): IntArray =
            (validated("ai.heatmapAlphaMap", value) as List<*>).map { (it as String).toInt(16) }.toIntArray()

        // The cast to Long works for an Int input because jsonValue widens it, so 30 becomes 30L.
        internal fun validateIdleTimeoutSeconds(value: Any): Long = validated("behavior.idleTimeoutSeconds", value) as Long

        // Keys must be strings and values whole numbers, which arrive as Long after conversion.
        internal fun validateRewindPreviousThresholdSeconds(value: Any): Map<String, Long> =
            (validated("player.rewindPreviousThresholdSeconds", value) as Map<*, *>).entries
                .associate { (it.key as String) to (it.value as Long) }

        internal fun validateExcludedGenreIds(value: Any): Set<Long> =
            (validated("player.excludedGenreIds", value) as List<*>).map { (it as String).toLong() }.toSet()

        internal fun validateScreenDiagonalChoices(value: List<Number>): List<Float> =
            (validated("player.screenDiagonalChoicesInches", value) as List<*>).map { (it as Number).toFloat() }

        // The validated Long is narrowed to Int, so values outside the Int range would wrap
        // around.
        internal fun validateAzDisabledAlpha(value: Any): Int = (validated("behavior.azDisabledAlpha", value) as Long).toInt()

        internal fun validateAzRgbSubtract(value: Any): Int = (validated("behavior.azRgbSubtract", value) as Long).toInt()
    }
}
