/*
 * Builds the grid of A-Z search keys and filters a list of browser items by the letter groups a
 * user taps in sequence. Each tapped group is a step, and an item matches when its n-th grapheme
 * cluster classifies into the n-th step. The grapheme clusters come from the item's comparison
 * name after NFC normalisation. azGroupResultCounts looks one grapheme past the steps to find
 * which keys can still narrow the list, and azGridRows hides key rows that contain none of those
 * groups. The remaining functions size the rows and decide, from row and viewport heights, when to
 * open or apply the search by itself.
 */
package link.roadio.riff.ui

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

/**
 * The numeric keys are SYMBOL, the five digit pairs and a two-column Backspace, for a total span
 * of eight. That fills one wide row or two narrow rows exactly, which azNumericRows requires.
 */
val AZ_NUMERIC_KEYS: List<AzKey> = listOf(
    AzGroup.SYMBOL,
    AzGroup.DIGIT_01,
    AzGroup.DIGIT_23,
    AzGroup.DIGIT_45,
    AzGroup.DIGIT_67,
    AzGroup.DIGIT_89,
).map(AzKey::Group) + AzKey.Backspace

val AZ_LATIN_GROUPS: List<AzGroup> = listOf(
    AzGroup.LATIN_AC,
    AzGroup.LATIN_DF,
    AzGroup.LATIN_GI,
    AzGroup.LATIN_JL,
    AzGroup.LATIN_MO,
    AzGroup.LATIN_PS,
    AzGroup.LATIN_TV,
    AzGroup.LATIN_WZ,
)

val AZ_CYRILLIC_GROUPS: List<AzGroup> = listOf(
    AzGroup.CYRILLIC_AG,
    AzGroup.CYRILLIC_DZ,
    AzGroup.CYRILLIC_IL,
    AzGroup.CYRILLIC_MP,
    AzGroup.CYRILLIC_RU,
    AzGroup.CYRILLIC_FCH,
    AzGroup.CYRILLIC_SHY,
    AzGroup.CYRILLIC_SOFT_YA,
)

val AzKey.columnSpan: Int
    get() = if (this == AzKey.Backspace) 2 else 1

val AzGroup.icon: String
    get() = "az_${name.lowercase(Locale.ROOT)}"

/**
 * The Cyrillic and Latin groups each fill one wide row or two narrow ones. A row is dropped only
 * when none of its groups is in available. For example, the narrow Latin rows are [AC, DF, GI, JL]
 * and [MO, PS, TV, WZ], so if available holds only PS, the first row is dropped.
 */
fun azGridRows(wide: Boolean, available: Set<AzGroup> = AzGroup.entries.toSet()): List<List<AzKey>> {
    val rows = mutableListOf<List<AzKey>>()
    val columns = if (wide) 8 else 4
    rows.addAll(
        AZ_CYRILLIC_GROUPS.map(AzKey::Group).chunked(columns)
    )
    rows.addAll(
        AZ_LATIN_GROUPS.map(AzKey::Group).chunked(columns)
    )
    rows.addAll(azNumericRows(wide))
    return rows.filter { row ->
        row.any { key ->
            when (key) {
                // Backspace counts as present, so the numeric row that holds it is never filtered
                // out.
                AzKey.Backspace -> true
                is AzKey.Group -> key.group in available
            }
        }
    }
}

fun azNumericRows(wide: Boolean): List<List<AzKey>> {
    val columns = if (wide) 8 else 4
    val rows = mutableListOf<List<AzKey>>()
    var row = mutableListOf<AzKey>()
    var used = 0
    AZ_NUMERIC_KEYS.forEach { key ->
        require(key.columnSpan in 1..columns)
        // A key that does not fit in the remaining columns closes the current row first. The
        // require above guarantees the key then fits in the empty row.
        if (used + key.columnSpan > columns) {
            rows += row
            row = mutableListOf()
            used = 0
        }
        row += key
        used += key.columnSpan
        if (used == columns) {
            rows += row
            row = mutableListOf()
            used = 0
        }
    }
    // A partly filled last row fails here instead of being returned short. Adding or removing a
    // numeric key must therefore keep the total span a multiple of both 4 and 8.
    require(row.isEmpty()) { "A-Z numeric controls must fill the final row" }
    return rows
}

fun azRowMinimumWidthDp(count: Int, wide: Boolean): Int {
    require(count >= 0)
    // The result is the key widths plus one gap between each neighbouring pair, so zero or one key
    // adds no gap. For example, four narrow keys give 76*4 + 3*24 = 376, and a count of 0 gives 0.
    return (if (wide) 100 else 76) * count + (count - 1).coerceAtLeast(0) * 24
}

/**
 * How many rows of the given height, separated by the given gap, fit into the viewport.
 */
fun azVisibleCapacity(rowHeightPx: Int, rowGapPx: Int, viewportHeightPx: Int): Int =
    if (rowHeightPx <= 0 || viewportHeightPx <= 0) 0
    else {
        // Adding one gap to the viewport height counts gaps only between rows, and Long arithmetic
        // keeps the sum from overflowing. For example, 50 px rows with a 10 px gap in a 170 px
        // viewport give (170+10)/(50+10) = 3.
        val gap = rowGapPx.coerceAtLeast(0).toLong()
        ((viewportHeightPx.toLong() + gap) / (rowHeightPx + gap)).toInt()
    }

fun filterAzItems(items: List<BrowserItem>, steps: List<AzGroup>): List<BrowserItem> {
    // Empty steps return the input list unchanged. Otherwise every row is tested in order and the
    // matching indices go to selectRows. The leading-article setting is read from the first item
    // only and then applied to every row.
    if (steps.isEmpty()) return items
    val ignoreArticles = items.firstOrNull()?.ignoreLeadingArticles == true
    val matches = items.indices.filter { index ->
        checkAzCancellation()
        azNameMatches(browseComparisonName(items.rowKey(index).comparisonName, ignoreArticles), steps)
    }
    return items.selectRows(matches.toIntArray())
}

/**
 * Stops the search when its thread has been interrupted by a newer search.
 */
internal fun checkAzCancellation() {
    if (Thread.currentThread().isInterrupted) throw CancellationException("AZ search replaced")
}

/**
 * The key matches when it starts with every step. A key shorter than the steps fails, and empty
 * steps match any key.
 */
internal fun azKeyMatches(key: List<AzGroup>, steps: List<AzGroup>): Boolean =
    steps.indices.all { index -> key.getOrNull(index) == steps[index] }

fun availableAzGroups(items: List<BrowserItem>, steps: List<AzGroup>): Set<AzGroup> =
    azGroupResultCounts(items, steps).keys

/**
 * Counts the matching items under each next-character group.
 */
fun azGroupResultCounts(items: List<BrowserItem>, steps: List<AzGroup>): Map<AzGroup, Int> {
    val counts = mutableMapOf<AzGroup, Int>()
    val ignoreArticles = items.firstOrNull()?.ignoreLeadingArticles == true
    items.indices.forEach { index ->
        val graphemes = normalizedGraphemes(browseComparisonName(items.rowKey(index).comparisonName, ignoreArticles))
        if (azGraphemesMatch(graphemes, steps)) {
            // The grapheme just after the steps chooses the group. A name that ends exactly at the
            // steps adds no count, so it contributes no group to availableAzGroups.
            graphemes.getOrNull(steps.size)
                ?.let(::classifyAzGrapheme)
                ?.let { group -> counts[group] = counts.getOrDefault(group, 0) + 1 }
        }
    }
    return counts
}

fun azNameMatches(name: String, steps: List<AzGroup>): Boolean =
    azGraphemesMatch(normalizedGraphemes(name), steps)

/**
 * A missing grapheme gives null, which never equals a step, so a name shorter than the steps never
 * matches.
 */
private fun azGraphemesMatch(graphemes: List<String>, steps: List<AzGroup>): Boolean =
    steps.indices.all { index ->
        graphemes.getOrNull(index)?.let(::classifyAzGrapheme) == steps[index]
    }

/**
 * Opens the A-Z search by itself when the whole list is at least three viewports tall.
 */
fun shouldAutoOpenAzSearch(
    itemCount: Int,
    rowHeightPx: Int,
    rowGapPx: Int,
    viewportHeightPx: Int,
): Boolean =
    itemCount > 0 &&
        rowHeightPx > 0 &&
        viewportHeightPx > 0 &&
        itemCount.toLong() * rowHeightPx + (itemCount.toLong() - 1L) * rowGapPx.coerceAtLeast(0) >=
        viewportHeightPx.toLong() * 3L

/**
 * \X matches one extended grapheme cluster. A base letter with combining marks, or an emoji made
 * of several code points, therefore counts as a single step.
 */
private val AZ_GRAPHEME_PATTERN: Pattern = Pattern.compile("\\X")

internal fun normalizedGraphemes(value: String): List<String> {
    // NFC is applied first, so precomposed and decomposed spellings of the same letter split into
    // the same clusters.
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFC)
    val matcher = AZ_GRAPHEME_PATTERN.matcher(normalized)
    val result = mutableListOf<String>()
    while (matcher.find()) result += matcher.group()
    return result
}

/**
 * Maps the base letter or digit of a grapheme to its key group; everything else is a symbol.
 */
internal fun classifyAzGrapheme(grapheme: String): AzGroup {
    // The code point is null when the grapheme holds only marks. Such graphemes, and any character
    // that is neither a letter nor a digit, become SYMBOL.
    val codePoint = azClassificationCodePoint(grapheme) ?: return AzGroup.SYMBOL
    if (!Character.isLetterOrDigit(codePoint)) return AzGroup.SYMBOL
    // Uppercasing lets both cases share a group before the whole strings are compared below.
    // Besides the plain letters, each branch lists extra letters that the decomposition step does
    // not reduce to a listed base letter, so they are placed by hand. Any other letter, including
    // those of other scripts, falls through to SYMBOL.
    val key = String(Character.toChars(Character.toUpperCase(codePoint)))
    return when (key) {
        "0", "1" -> AzGroup.DIGIT_01
        "2", "3" -> AzGroup.DIGIT_23
        "4", "5" -> AzGroup.DIGIT_45
        "6", "7" -> AzGroup.DIGIT_67
        "8", "9" -> AzGroup.DIGIT_89
        "A", "B", "C",
            "\u00c6",
            -> AzGroup.LATIN_AC
        "D", "E", "F",
            "\u00d0", "\u0110", "\u018f",
            -> AzGroup.LATIN_DF
        "G", "H", "I",
            "\u0126",
            -> AzGroup.LATIN_GI
        "J", "K", "L",
            "\u0141",
            -> AzGroup.LATIN_JL
        "M", "N", "O",
            "\u00d8", "\u014a", "\u0152",
            -> AzGroup.LATIN_MO
        "P", "Q", "R", "S",
            "\u1e9e", "\u00df",
            -> AzGroup.LATIN_PS
        "T", "U", "V",
            "\u00de",
            -> AzGroup.LATIN_TV
        "W", "X", "Y", "Z",
            -> AzGroup.LATIN_WZ
        "\u0410", "\u0411", "\u0412", "\u0413",
            "\u0403", "\u0490", "\u0492", "\u0494", "\u04d0", "\u04d2", "\u04d8",
            -> AzGroup.CYRILLIC_AG
        "\u0414", "\u0415", "\u0416", "\u0417",
            "\u0401", "\u0402", "\u0404", "\u0405", "\u040f", "\u0496", "\u0498", "\u04d6",
            -> AzGroup.CYRILLIC_DZ
        "\u0418", "\u0419", "\u041a", "\u041b",
            "\u0406", "\u0407", "\u0408", "\u0409", "\u040c", "\u049a", "\u04a0", "\u04e2",
            -> AzGroup.CYRILLIC_IL
        "\u041c", "\u041d", "\u041e", "\u041f",
            "\u040a", "\u04a2", "\u04a4", "\u04e6", "\u04e8",
            -> AzGroup.CYRILLIC_MP
        "\u0420", "\u0421", "\u0422", "\u0423",
            "\u040b", "\u040e", "\u04aa", "\u04ae", "\u04b0", "\u04ee", "\u04f0", "\u04f2",
            -> AzGroup.CYRILLIC_RU
        "\u0424", "\u0425", "\u0426", "\u0427",
            "\u04b2", "\u04b6", "\u04b8", "\u04ba", "\u04cb",
            -> AzGroup.CYRILLIC_FCH
        "\u0428", "\u0429", "\u042a", "\u042b",
            -> AzGroup.CYRILLIC_SHY
        "\u042c", "\u042d", "\u042e", "\u042f",
            -> AzGroup.CYRILLIC_SOFT_YA
        else -> AzGroup.SYMBOL
    }
}

/**
 * First code point of the compatibility-decomposed grapheme that is not a combining mark.
 */
private fun azClassificationCodePoint(grapheme: String): Int? {
    // NFKD splits an accented letter into a base plus marks and also folds compatibility forms.
    // For example, a lowercase e with an acute accent yields e followed by a combining acute, so
    // it classifies like E into LATIN_DF.
    val decomposed = Normalizer.normalize(grapheme, Normalizer.Form.NFKD)
    var index = 0
    while (index < decomposed.length) {
        val codePoint = decomposed.codePointAt(index)
        val type = Character.getType(codePoint)
        if (type != Character.NON_SPACING_MARK.toInt() &&
            type != Character.COMBINING_SPACING_MARK.toInt() &&
            type != Character.ENCLOSING_MARK.toInt()
        ) {
            return codePoint
        }
        // Advancing by charCount keeps supplementary code points whole instead of reading half of
        // a surrogate pair.
        index += Character.charCount(codePoint)
    }
    return null
}

/**
 * The search is applied by itself only after an explicit selection whose non-empty results all fit
 * in the visible capacity. For example, 5 results with a capacity of 8 apply, but 9 results do
 * not.
 */
fun shouldAutoApplyAzSearch(explicitSelection: Boolean, resultCount: Int, visibleCapacity: Int): Boolean =
    explicitSelection && resultCount > 0 && visibleCapacity > 0 && resultCount <= visibleCapacity
