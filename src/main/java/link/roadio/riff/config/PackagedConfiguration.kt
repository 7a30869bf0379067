/*
 * Builds one fixed, nested configuration tree in code and turns it once into a
 * ConfigurationSnapshot through ConfigurationSnapshot.packaged. The tree has a few top-level
 * scalars (schemaVersion, applicationMode, activeSkin) and sections for indexer, player, ai and
 * skins, each built from nested configObject and configArray calls. Data flows one way: the
 * literal tree is assembled into document, then document is handed to packaged to produce
 * snapshot. Both values live in the same singleton, so they are built together on first use and
 * then shared. Nothing here changes either value after it is built.
 */
package link.roadio.riff.config

/**
 * As a Kotlin object, this is a singleton whose initializer runs the first time either member is
 * touched, and the JVM runs that initializer only once. So the tree and the snapshot are each
 * built a single time, and every caller in the module sees the same two instances. The internal
 * modifier keeps both members out of reach of other modules, so only code in this module depends
 * on the exact key names and value shapes below. Changing a key, or a value's type, changes what
 * every reader of document or snapshot receives, because there is no second copy to fall back on.
 */
internal object PackagedConfiguration {
    /**
     * Keys are always strings, and leaf values are Long, Double, Boolean or String literals. The L
     * suffix matters: writing 15 instead of 15L would store an Int, and 1 instead of 1.0 would
     * store an Int instead of a Double, which a reader expecting a particular boxed type would not
     * match. Shapes vary per key. For example, circleFillActiveAlpha is a day/night object holding
     * 0.3 and 0.28, but circleFillPartialAlpha is a bare 0.13. Likewise, excludedGenreIds and
     * heatmapAlphaMap hold strings, not numbers. activeSkin holds "default", which is also the
     * only key under skins.
     */
    internal val document: Map<String, Any?> =
        configObject(
            "schemaVersion" to 3L,
            "applicationMode" to "phone",
            "activeSkin" to "default",
            "indexer" to
                configObject(
                    "retentionGenerations" to 128L,
                    "pipelineDepth" to 3L,
                    "directoryListingConcurrency" to 8L,
                ),
            "player" to
                configObject(
                    "highlightFragments" to false,
                    "bookmarkMinSpacingSeconds" to 15L,
                    "rewindPreviousThresholdSeconds" to configObject("music" to 3L, "audiobook" to 15L),
                    "excludedGenreIds" to configArray("-100000", "-100001", "-100002", "-100003"),
                    "screenDiagonalChoicesInches" to
                        configArray(
                            6.8,
                            7.0,
                            8.0,
                            8.8,
                            9.0,
                            10.1,
                            10.25,
                            10.4,
                            11.0,
                            11.6,
                            12.3,
                            12.4,
                            12.95,
                            13.3,
                            14.1,
                            15.1,
                        ),
                ),
            "ai" to
                configObject(
                    "heatmapValenceCells" to 32L,
                    "heatmapArousalCells" to 32L,
                    "heatmapColors" to
                        configObject(
                            "day" to
                                configObject(
                                    "topRight" to "#C58C24",
                                    "bottomRight" to "#2C8D76",
                                    "bottomLeft" to "#456FA8",
                                    "topLeft" to "#BD596A",
                                ),
                            "night" to
                                configObject(
                                    "topRight" to "#B49A5A",
                                    "bottomRight" to "#518D7B",
                                    "bottomLeft" to "#617EA5",
                                    "topLeft" to "#AC687A",
                                ),
                        ),
                    "heatmapAlphaMap" to configArray("3F", "5F", "7F", "9F", "BF", "DF", "FF"),
                    "selectionModel" to
                        configObject(
                            "temperature" to 1.0,
                            "axisMinimumSpan" to 0.1,
                            "pteMinimumGroupSize" to 42L,
                            "directoryDecay" to 0.5,
                            "historyDecay" to 0.9892280131939755,
                            "weights" to
                                configObject(
                                    "arousalDistance" to 1.0,
                                    "valenceDistance" to 1.0,
                                    "pteDistance" to 1.0,
                                    "trackLikeDeficit" to 1.0,
                                    "trackDislikePenalty" to 1.0,
                                    "directoryLikeDeficit" to 0.5,
                                    "directoryDislikePenalty" to 0.5,
                                    "albumLikeDeficit" to 0.5,
                                    "albumDislikePenalty" to 0.5,
                                    "artistLikeDeficit" to 0.5,
                                    "artistDislikePenalty" to 0.5,
                                    "genreLikeDeficit" to 0.25,
                                    "genreDislikePenalty" to 0.25,
                                    "playHistoryPenalty" to 46.41669257526021,
                                ),
                        ),
                ),
            "skins" to
                configObject(
                    "default" to
                        configObject(
                            "geometry" to
                                configObject(
                                    "wideThreshold" to 800L,
                                    "touchTargetMin" to 76L,
                                    "touchTargetPrimary" to 128L,
                                    "mainCategoryTileSide" to 240L,
                                    "mainCategoryIconSide" to 160L,
                                    "targetSpacingMin" to 24L,
                                    "screenEdgeMargin" to 24L,
                                    "topBarHeight" to 80L,
                                    "navTarget" to 80L,
                                    "bottomBarHeight" to 88L,
                                    "listRowHeight" to 100L,
                                    "listRowHeightTwoTier" to 176L,
                                    "listRowGap" to 10L,
                                    "playbackButtonHeight" to 120L,
                                    "ratingTarget" to 100L,
                                    "ratingTargetNarrow" to 76L,
                                    "ratingButtonWidth" to 296L,
                                    "ratingButtonHeight" to 128L,
                                    "aiStatusInset" to 16L,
                                    "progressBarHeight" to 10L,
                                    "cornerRadius" to 20L,
                                    "nowPlayingBorder" to 4L,
                                    "countdownRingStroke" to 6L,
                                    "countdownRingInset" to 8L,
                                    "iconButtonIconInset" to 10L,
                                    "hierarchyRowIconInset" to 10L,
                                    "mixedButtonIconInset" to 10L,
                                    "mixedButtonTextGap" to 8L,
                                ),
                            "typography" to
                                configObject(
                                    "textTitleList" to 40L,
                                    "textTitlePlayback" to 60L,
                                    "textSecondary" to 24L,
                                    "textStatusLine" to 20L,
                                    "textInMotionFloor" to 36L,
                                    "mixedButtonMinFontSize" to 36L,
                                    "mixedButtonMaxFontSize" to 40L,
                                    "topBarFontFamily" to "sans-serif",
                                    "topBarFontWeight" to 400L,
                                ),
                            "colors" to
                                configObject(
                                    "screenBackground" to configObject("day" to "#EEF1F5", "night" to "#101419"),
                                    "rowSurface" to configObject("day" to "#E1E6EC", "night" to "#1C2229"),
                                    "rowSurfaceNowPlaying" to configObject("day" to "#CADBEA", "night" to "#293846"),
                                    "nowPlayingBorderColor" to
                                        configObject("day" to "#174B75", "night" to "#9ABCD8"),
                                    "controlPlate" to configObject("day" to "#D8DFE7", "night" to "#232B34"),
                                    "textPrimaryColor" to configObject("day" to "#152536", "night" to "#DEE5ED"),
                                    "fragmentTitleColor" to configObject("day" to "#12483D", "night" to "#B4DCCB"),
                                    "textSecondaryColor" to configObject("day" to "#44566A", "night" to "#ADB9C7"),
                                    "textSuppressedColor" to configObject("day" to "#515D69", "night" to "#9AA7B6"),
                                    "accentActive" to configObject("day" to "#174B75", "night" to "#9ABCD8"),
                                    "accentCircle" to configObject("day" to "#174B75", "night" to "#9ABCD8"),
                                    "iconInactive" to configObject("day" to "#515D69", "night" to "#9AA7B6"),
                                    "iconDisabled" to configObject("day" to "#96A1AD", "night" to "#64717F"),
                                    "focusRingColor" to configObject("day" to "#174B75", "night" to "#9ABCD8"),
                                    "positive" to configObject("day" to "#226449", "night" to "#A0CBB6"),
                                    "error" to configObject("day" to "#923F48", "night" to "#D7A0A6"),
                                    "circleFillActiveAlpha" to configObject("day" to 0.3, "night" to 0.28),
                                    "circleFillPartialAlpha" to 0.13,
                                ),
                            "shape" to configObject("panelAlpha" to 230L, "panelStrokeDp" to 0L),
                            "behavior" to
                                configObject(
                                    "enableStatusLines" to true,
                                    "statusLineTextSp" to 20L,
                                    "artworkAlpha" to 128L,
                                    "azRgbSubtract" to 32L,
                                    "azDisabledAlpha" to 51L,
                                    "idleTimeoutSeconds" to 30L,
                                    "systemBrightnessWorkaroundEnabled" to false,
                                    "dimBacklightPercent" to configObject("day" to 30L, "night" to 30L),
                                    "hierarchyRootUpBehavior" to "disabled",
                                    "rowsPerPageMax" to 5L,
                                    "rowsPerPageMin" to 2L,
                                    "maxStringLength" to 120L,
                                    "pressFeedbackMaxMs" to 100L,
                                    "skipLatencyMaxMs" to 200L,
                                    "undoWindowSeconds" to 4L,
                                ),
                        ),
                ),
        )

    /**
     * This line is declared after document, and Kotlin runs an object's property initializers in
     * the order they appear in the source. So document is already fully assembled when it is
     * passed to packaged, and these two declarations must stay in this order. The snapshot is
     * computed once, inside the object's one-time initialization, and the same instance is
     * returned on every later access. The raw tree stays reachable through document alongside it,
     * so callers can use either the tree or the snapshot built from it.
     */
    val snapshot: ConfigurationSnapshot = ConfigurationSnapshot.packaged(document)
}
