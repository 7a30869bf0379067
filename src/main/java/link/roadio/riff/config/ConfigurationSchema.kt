/*
 * Describes a configuration tree whose nodes both validate a decoded JSON-like value and merge an
 * overlay value onto a base value. Leaf nodes check one scalar through a lambda and, depending on
 * their Form, also accept variant objects keyed day/night or wide/narrow. ObjectNode checks the
 * key set and hands each field to its child node. A partial validation lets overlays omit keys or
 * variant branches, and merge fills them from a full base. The skin tree and the tree returned by
 * globals are the roots, and validateSemantics applies cross-field rules to a skin.
 */
package link.roadio.riff.config

object ConfigurationSchema {

    /**
     * FIXED takes no variant object, RESPONSIVE takes wide/narrow, THEMED takes day/night, and
     * THEMED_RESPONSIVE takes day/night whose branches may themselves be wide/narrow.
     */
    enum class Form { FIXED, RESPONSIVE, THEMED, THEMED_RESPONSIVE }

    /**
     * Implementations reject a value by failing a require, which throws IllegalArgumentException,
     * and merge returns the combined value.
     */
    interface Node {
        fun validate(value: Any, partial: Boolean)
        fun merge(base: Any, overlay: Any): Any
    }

    /**
     * When themeRequired is set, a plain value is rejected and only a day/night object passes. The
     * check lambda only ever sees non-map values, meaning the scalars inside any variant branches.
     */
    class Leaf(
        val form: Form = Form.FIXED,
        private val themeRequired: Boolean = false,
        private val check: (Any) -> Unit
    ) : Node {
        override fun validate(value: Any, partial: Boolean) {
            validateForm(value, form, partial, themeRequired)
        }

        // Variant objects merge branch by branch; a plain base value is copied into every branch first.
        override fun merge(base: Any, overlay: Any): Any {
            // A non-map overlay replaces the base outright, whatever shape the base has.
            if (overlay !is Map<*, *>) return overlay
            val override = overlay.objectValue()
            // The overlay alone picks the variant family, so an overlay holding only "wide" is
            // merged as a width variant.
            val keys = if (override.containsKey("day") || override.containsKey("night")) {
                listOf("day", "night")
            } else {
                listOf("wide", "narrow")
            }
            // Example: base 80.0 with overlay {"wide":96} becomes {"wide":80.0,"narrow":80.0} and
            // merges to {"wide":96,"narrow":80.0}. A base map from the other family, such as
            // day/night against a wide overlay, fails takeIf, and the overlay is returned
            // unchanged.
            val baseMap = when (base) {
                is Map<*, *> -> base.objectValue()
                else -> keys.associateWith { base }
            }.takeIf { map -> map.keys.all(keys::contains) } ?: return overlay
            val merged = baseMap.toMutableMap()
            // Each branch recurses into merge, so a day branch holding wide/narrow merges per
            // inner branch. A branch missing from the base takes the overlay value.
            override.forEach { (key, value) ->
                merged[key] = merged[key]?.let { existing -> merge(existing, value) } ?: value
            }
            return merged.immutableObject()
        }

        /**
         * The theme flag only applies at the top level, because every recursive call passes false.
         * Theme branches validate as RESPONSIVE under THEMED_RESPONSIVE and as FIXED otherwise.
         * Width branches are always FIXED, so width may nest inside day/night but never the
         * reverse.
         */
        private fun validateForm(value: Any, form: Form, partial: Boolean, theme: Boolean) {
            if (value !is Map<*, *>) {
                require(!theme) { "This color requires day and night branches" }
                check(value)
                return
            }
            val map = value.objectValue()
            // Any day or night key makes the whole map a theme variant, so a mix such as {"day":…,
            // "wide":…} fails the key check that follows.
            val themeVariant = map.keys.any { it == "day" || it == "night" }
            val keys = if (themeVariant) setOf("day", "night") else setOf("wide", "narrow")
            require(map.isNotEmpty() && map.keys.all(keys::contains)) { "Invalid variant" }
            // A partial check accepts a single branch such as {"night": x}, but the previous
            // require still rejects an empty map.
            require(partial || map.keys == keys) { "Incomplete variant" }
            if (themeVariant) {
                require(form == Form.THEMED || form == Form.THEMED_RESPONSIVE) { "Theme variant not allowed" }
                map.values.forEach { validateForm(it, if (form == Form.THEMED_RESPONSIVE) Form.RESPONSIVE else Form.FIXED, partial, false) }
            } else {
                require(form == Form.RESPONSIVE || form == Form.THEMED_RESPONSIVE) { "Width variant not allowed" }
                map.values.forEach { validateForm(it, Form.FIXED, partial, false) }
            }
        }
    }

    /**
     * The fields map gives each allowed key its child node, and obj builds it with linkedMapOf,
     * which keeps insertion order. Unknown keys are always rejected, while missing keys are
     * rejected only when partial is false.
     */
    class ObjectNode(val fields: Map<String, Node>) : Node {
        override fun validate(value: Any, partial: Boolean) {
            val map = value.objectValue()
            require(map.keys.all(fields::containsKey)) { "Unknown configuration key" }
            require(partial || map.keys == fields.keys) { "Missing configuration key" }
            // getValue cannot miss here, because the first require already limited map keys to
            // fields.
            map.forEach { (key, item) -> fields.getValue(key).validate(item, partial) }
        }

        /**
         * Keys found only in the overlay are copied as they are, and keys found in both are merged
         * by that key's child node. Every overlay key must exist in fields, otherwise getValue
         * throws NoSuchElementException.
         */
        override fun merge(base: Any, overlay: Any): Map<String, Any> {
            val baseMap = base.objectValue().toMutableMap()
            overlay.objectValue().forEach { (key, value) ->
                baseMap[key] = baseMap[key]?.let { fields.getValue(key).merge(it, value) } ?: value
            }
            return baseMap.immutableObject()
        }
    }

    private fun obj(vararg fields: Pair<String, Node>): ObjectNode = ObjectNode(linkedMapOf(*fields))

    /**
     * Both bounds are inclusive, and any Number type is accepted. The default max keeps values
     * within Float range.
     */
    private fun number(min: Double = 0.0, max: Double = Float.MAX_VALUE.toDouble(), form: Form = Form.FIXED): Leaf = Leaf(form = form) { v ->
        require(v is Number && v.toDouble().isFinite() && v.toDouble() in min..max) { "Invalid numeric token" }
    }

    /**
     * The value must be strictly above zero and at most max.
     */
    private fun positive(form: Form = Form.FIXED, max: Double = Float.MAX_VALUE.toDouble()): Leaf = Leaf(form = form) { v ->
        require(v is Number && v.toDouble().isFinite() && v.toDouble() > 0 && v.toDouble() <= max)
    }

    /**
     * Only Long passes, so an Int or a Double such as 3.0 is rejected even when it is in range.
     */
    private fun integer(min: Long, max: Long, form: Form = Form.FIXED): Leaf = Leaf(form = form) { v ->
        require(v is Long && v in min..max) { "Expected bounded JSON integer" }
    }
    /**
     * Because min equals max, exact(16.0) accepts 16 or 16.0 in any Number type and nothing else.
     */
    private fun exact(value: Double) = number(value, value)
    private fun choice(values: Array<String>, form: Form = Form.FIXED): Leaf = Leaf(form = form) { v -> require(v is String && v in values) { "Invalid enum" } }
    /**
     * With req true, the leaf is THEMED and requires a day/night object, both branches unless
     * partial. With req false, it takes a plain value. In both cases ushr 24 takes the top eight
     * bits of the parsed Int, which must all be set.
     */
    private fun color(req: Boolean = true): Leaf = Leaf(if (req) Form.THEMED else Form.FIXED, req) {
        require(parseColor(checkNotNull(it as? String) { "Expected color" }) ushr 24 == 0xFF) { "Expected opaque color" }
    }
    private val boolean_ = Leaf { require(it is Boolean) }

    val geometry = obj(
        "wideThreshold" to positive(), "touchTargetMin" to number(min = 76.0),
        "touchTargetPrimary" to number(min = 76.0, form = Form.RESPONSIVE),
        "mainCategoryTileSide" to number(min = 128.0, form = Form.RESPONSIVE),
        "mainCategoryIconSide" to positive(form = Form.RESPONSIVE),
        "targetSpacingMin" to number(min = 24.0), "screenEdgeMargin" to number(min = 24.0),
        "topBarHeight" to number(min = 80.0, form = Form.RESPONSIVE),
        "navTarget" to number(min = 80.0, form = Form.RESPONSIVE),
        "bottomBarHeight" to number(min = 76.0, form = Form.RESPONSIVE),
        "listRowHeight" to number(min = 76.0, form = Form.RESPONSIVE),
        "listRowHeightTwoTier" to number(min = 176.0, form = Form.RESPONSIVE),
        "listRowGap" to number(form = Form.RESPONSIVE),
        "playbackButtonHeight" to number(min = 76.0, form = Form.RESPONSIVE),
        "ratingTarget" to number(min = 76.0, form = Form.RESPONSIVE),
        "ratingTargetNarrow" to number(min = 76.0, form = Form.RESPONSIVE),
        "ratingButtonWidth" to number(min = 76.0, form = Form.RESPONSIVE),
        "ratingButtonHeight" to number(min = 76.0, form = Form.RESPONSIVE),
        "aiStatusInset" to exact(16.0), "progressBarHeight" to positive(form = Form.RESPONSIVE),
        "cornerRadius" to number(form = Form.RESPONSIVE),
        "nowPlayingBorder" to number(min = 2.0, form = Form.RESPONSIVE),
        "countdownRingStroke" to positive(form = Form.RESPONSIVE),
        "countdownRingInset" to number(form = Form.RESPONSIVE),
        "iconButtonIconInset" to exact(10.0), "hierarchyRowIconInset" to exact(10.0),
        "mixedButtonIconInset" to exact(10.0), "mixedButtonTextGap" to number(form = Form.RESPONSIVE)
    )

    val skin = obj(
        "geometry" to geometry,
        "typography" to obj(
            "textTitleList" to number(min = 36.0, form = Form.RESPONSIVE), "textTitlePlayback" to number(60.0, 60.0, Form.RESPONSIVE),
            "textSecondary" to number(min = 20.0, form = Form.RESPONSIVE), "textStatusLine" to exact(20.0),
            "textInMotionFloor" to number(min = 36.0), "mixedButtonMinFontSize" to number(min = 36.0, form = Form.RESPONSIVE),
            "mixedButtonMaxFontSize" to number(min = 36.0, form = Form.RESPONSIVE),
            "topBarFontFamily" to choice(arrayOf("sans-serif", "serif", "monospace"), Form.THEMED),
            "topBarFontWeight" to integer(300, 500, Form.THEMED)
        ),
        "colors" to obj("screenBackground" to color(), "rowSurface" to color(), "rowSurfaceNowPlaying" to color(),
            "nowPlayingBorderColor" to color(), "controlPlate" to color(), "textPrimaryColor" to color(),
            "fragmentTitleColor" to color(), "textSecondaryColor" to color(), "textSuppressedColor" to color(),
            "accentActive" to color(), "accentCircle" to color(), "iconDisabled" to color(), "iconInactive" to color(),
            "focusRingColor" to color(), "positive" to color(), "error" to color(),
            "circleFillActiveAlpha" to number(0.0, 1.0, Form.THEMED), "circleFillPartialAlpha" to number(0.0, 1.0, Form.THEMED)),
        "shape" to obj("panelAlpha" to integer(0, 255), "panelStrokeDp" to number()),
        "behavior" to obj(
            "enableStatusLines" to boolean_, "statusLineTextSp" to exact(20.0), "artworkAlpha" to integer(0, 255),
            "azRgbSubtract" to integer(0, 255), "azDisabledAlpha" to integer(0, 255),
            "idleTimeoutSeconds" to integer(1, 86_400), "systemBrightnessWorkaroundEnabled" to boolean_,
            "dimBacklightPercent" to number(0.0, 100.0, Form.THEMED),
            "hierarchyRootUpBehavior" to choice(arrayOf("disabled", "home")), "rowsPerPageMax" to integer(2, 5),
            "rowsPerPageMin" to integer(1, 5), "maxStringLength" to integer(1, 120),
            "pressFeedbackMaxMs" to integer(1, 100), "skipLatencyMaxMs" to integer(1, 200),
            "undoWindowSeconds" to Leaf { require(it is Long && it in setOf(0L, 3L, 4L, 5L)) }
        )
    )
    /**
     * The list must hold exactly seven strings, each two hex digits in either case.
     */
    private val alphaMap = Leaf { require(it is List<*> && it.size == 7 && it.all { e -> e is String && e.matches(Regex("[0-9A-Fa-f]{2}")) }) }
    /**
     * Each entry must be a decimal string of a nonzero Long in canonical form, so "007" or "+5"
     * fails the round-trip comparison. Comparing the set size to the list size rejects duplicates,
     * and an empty list passes.
     */
    private val excludedGenres = Leaf { require(it is List<*> && it.map { v -> require(v is String); val l = v.toLongOrNull(); require(l != null && l != 0L && l.toString() == v); l }.toSet().size == it.size) }
    /**
     * The list must hold sixteen finite positive numbers in strictly ascending order, starting at
     * exactly 6.8 and ending at exactly 15.1.
     */
    private val diagonals = Leaf { require(it is List<*> && it.size == 16); val v = it.map { e -> require(e is Number && e.toDouble().isFinite() && e.toDouble() > 0); e.toDouble() }; require(v.first() == 6.8 && v.last() == 15.1 && v.zipWithNext().all { (a,b)->a<b }) }
    /**
     * The range is the open interval from 0 to 1, and NaN fails both comparisons.
     */
    private val decay = Leaf { require(it is Number && it.toDouble() > 0 && it.toDouble() < 1) }
    /**
     * Corner colors are plain FIXED values, yet they must still be opaque.
     */
    private val corners = obj("topRight" to color(false),"bottomRight" to color(false),"bottomLeft" to color(false),"topLeft" to color(false))
    /**
     * Each of the fourteen weights must lie between 0 and 100. associateWith keeps the list order.
     */
    private val weights = ObjectNode(listOf("arousalDistance","valenceDistance","pteDistance","trackLikeDeficit","trackDislikePenalty","directoryLikeDeficit","directoryDislikePenalty","albumLikeDeficit","albumDislikePenalty","artistLikeDeficit","artistDislikePenalty","genreLikeDeficit","genreDislikePenalty","playHistoryPenalty").associateWith { number(0.0,100.0) })

    /**
     * Adding applicationMode when configurableMode is true also makes it a required key during
     * non-partial validation. schemaVersion accepts only 3.
     */
    fun globals(configurableMode: Boolean): ObjectNode {
        val fields = linkedMapOf<String, Node>(
            "schemaVersion" to integer(3, 3),
            "indexer" to obj(
                "retentionGenerations" to integer(1, 4_294_967_295),
                "pipelineDepth" to integer(1, 8),
                "directoryListingConcurrency" to integer(1, 8)
            ),
            "player" to obj(
                "highlightFragments" to boolean_,
                "bookmarkMinSpacingSeconds" to integer(1, 2_147_483_647),
                "rewindPreviousThresholdSeconds" to obj("music" to integer(1, 60), "audiobook" to integer(1, 60)),
                "screenDiagonalChoicesInches" to diagonals,
                "excludedGenreIds" to excludedGenres
            ),
            "ai" to obj(
                "heatmapValenceCells" to integer(1, 128), "heatmapArousalCells" to integer(1, 128),
                "heatmapColors" to obj("day" to corners, "night" to corners),
                "heatmapAlphaMap" to alphaMap,
                "selectionModel" to obj(
                    "temperature" to positive(), "axisMinimumSpan" to positive(max = 2.0),
                    "pteMinimumGroupSize" to integer(1, 10_000), "directoryDecay" to decay,
                    "historyDecay" to Leaf { require(it is Number); UserHistoryPolicy.validateDecay(it.toDouble()) },
                    "weights" to weights
                )
            ),
            "activeSkin" to Leaf { require(it is String && it.isNotBlank()) }
        )
        if (configurableMode) fields["applicationMode"] = choice(arrayOf("aaos", "automotive", "phone"))
        return ObjectNode(fields)
    }

    // Cross-field rules are checked for every combination of the two variant flags.
    fun validateSemantics(skin: Map<String, Any>) {
        // The loop makes four passes, one for each wide/night pair, and each resolveValue call gets
        // that pair. n casts the resolved value to Number, so a non-number throws
        // ClassCastException.
        for (wide in listOf(false, true)) for (night in listOf(false, true)) {
            fun value(path: String) = resolveValue(skin, path, wide, night)
            fun n(path: String) = value(path).let { (it as Number).toDouble() }
            val minimum = n("geometry.touchTargetMin")
            // Every listed target must reach touchTargetMin in every combination, not just its own
            // default.
            listOf("touchTargetPrimary","topBarHeight","navTarget","bottomBarHeight","listRowHeight","playbackButtonHeight","ratingTarget","ratingTargetNarrow","ratingButtonWidth","ratingButtonHeight").forEach { require(n("geometry.$it") >= minimum) { "Target below shared minimum" } }
            require(n("geometry.listRowHeight") >= n("geometry.ratingTarget"))
            // Example: ratingTargetNarrow 76 and targetSpacingMin 24 require at least 2×76+24 =
            // 176, which equals the schema minimum for listRowHeightTwoTier.
            require(n("geometry.listRowHeightTwoTier") >= 2 * n("geometry.ratingTargetNarrow") + n("geometry.targetSpacingMin"))
            require(n("geometry.topBarHeight") >= n("geometry.navTarget"))
            val tile = n("geometry.mainCategoryTileSide"); require(tile >= minimum)
            // With an inset of 10 and a tile of 240, the icon may be up to 220, and the next line
            // then pins it to exactly 160.
            require(n("geometry.mainCategoryIconSide") <= tile - 2 * n("geometry.iconButtonIconInset")) { "Main icon exceeds tile" }
            if (tile == 240.0) require(n("geometry.mainCategoryIconSide") == 160.0)
            require(n("typography.mixedButtonMaxFontSize") >= n("typography.mixedButtonMinFontSize"))
            require(n("behavior.rowsPerPageMin") <= n("behavior.rowsPerPageMax"))
            // The palette check gets the local value function, so it reads colors resolved for the
            // current wide/night pair.
            validatePaletteContrast(::value, night)
        }
    }
}
