/*
 * Tests the project configuration against its packaged default: the check entry point's report,
 * merging user texts over the packaged snapshot, and the fallback when a user text is invalid. It
 * also covers the canonical merged overlay, schema and rule rejections, checks of single values,
 * and ARGB color parsing. Each case gives inline JSON naming exactly the keys it overrides.
 */
package link.roadio.riff.config

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ConfigurationTest {
    @Test
    fun checkValidatesThePackagedConfiguration() {
        val out = ByteArrayOutputStream()
        val standard = System.out
        System.setOut(PrintStream(out))
        // Restoring System.out in finally keeps later tests printing to the console, even if main
        // throws.
        try { main() } finally { System.setOut(standard) }
        assertEquals("Schema v3: complete default skin and all resolved variants validated", out.toString().trim())
    }

    @Test
    fun userTextsMergeOverThePackagedConfiguration() {
        // Texts apply in list order. The second moves bookmarkMinSpacingSeconds from 30 to 45,
        // while the first's wide row height of 120 survives because the second touches no
        // geometry. The narrow height, the day color and the rewind threshold are packaged values.
        val load = StartupConfiguration().loadAll {
            listOf(
                """{"player":{"bookmarkMinSpacingSeconds":30},"skins":{"default":{"geometry":{"listRowHeight":{"wide":120}}}}}""",
                """{"player":{"bookmarkMinSpacingSeconds":45},"skins":{"default":{"colors":{"error":{"night":"#E0B0B5"}}}}}""",
            )
        }
        assertNull(load.problem)
        val snapshot = load.snapshot
        assertEquals(45.0, snapshot.number("player.bookmarkMinSpacingSeconds"), 0.0)
        assertEquals(120.0, snapshot.number("geometry.listRowHeight", wide = true), 0.0)
        assertEquals(100.0, snapshot.number("geometry.listRowHeight", wide = false), 0.0)
        assertEquals("#E0B0B5", snapshot.value("colors.error", night = true))
        assertEquals("#923F48", snapshot.value("colors.error", night = false))
        assertEquals(3.0, snapshot.number("player.rewindPreviousThresholdSeconds.music"), 0.0)
    }

    @Test
    fun invalidUserTextIsReportedAndThePackagedSnapshotKept() {
        val load = StartupConfiguration().loadAll { listOf("""{"behavior":{"rowsPerPageMax":9}}""") }
        assertEquals(ConfigurationProblem.INVALID, load.problem)
        // assertSame demands the packaged snapshot object itself, not an equal copy.
        assertSame(PackagedConfiguration.snapshot, load.snapshot)
    }

    @Test
    fun mergedTextsAreOneCanonicalOverlay() {
        // An empty list of texts gives null rather than an empty overlay.
        assertNull(ProjectConfiguration.mergeUserTexts(emptyList()))
        // Nested objects merge key by key: narrow comes from the first text and wide from the
        // second. The result puts geometry before shape, although the first text listed shape
        // first.
        assertEquals(
            """{"skins":{"default":{"geometry":{"listRowGap":{"narrow":12,"wide":14}},"shape":{"panelAlpha":200}}}}""",
            ProjectConfiguration.mergeUserTexts(
                listOf(
                    """{"skins":{"default":{"shape":{"panelAlpha":200},"geometry":{"listRowGap":{"narrow":12}}}}}""",
                    """{"skins":{"default":{"geometry":{"listRowGap":{"wide":14}}}}}""",
                ),
            ),
        )
    }

    @Test
    fun documentsBreakingTheSchemaOrItsRulesAreRejected() {
        // Each text must throw on its own, and passing the text as the assertion message names any
        // that got through. The last text is one closing brace short, so it fails as JSON rather
        // than against the schema.
        listOf(
            """{"player":{"unknown":1}}""",
            """{"schemaVersion":4}""",
            """{"activeSkin":"missing"}""",
            """{"skins":{"default":{"behavior":{"rowsPerPageMin":5,"rowsPerPageMax":2}}}}""",
            """{"skins":{"default":{"geometry":{"navTarget":90}}}}""",
            """{"skins":{"default":{"colors":{"textPrimaryColor":{"day":"#8899AA"}}}}}""",
            """{"skins":{"default":{"colors":{"rowSurface":"#E1E6EC"}}}}""",
            """{"skins":{"other":{"shape":{"panelAlpha":200}}}}""",
            """{"player":{"bookmarkMinSpacingSeconds":30}""",
        ).forEach { text ->
            assertThrows(text, IllegalArgumentException::class.java) { ProjectConfiguration.parse(text) }
        }
    }

    @Test
    fun singleValuesAreCheckedAgainstTheirSchemaNode() {
        val model = PackagedConfiguration.snapshot.value("ai.selectionModel")
        ProjectConfiguration.validateValue("ai.selectionModel", model)
        ProjectConfiguration.validateValue("geometry.listRowGap", mapOf("wide" to 8L, "narrow" to 6L))
        assertThrows(IllegalArgumentException::class.java) {
            // The packaged model value passes as it is, so the only change that makes it fail here
            // is the added negative temperature.
            ProjectConfiguration.validateValue("ai.selectionModel", model.objectValue() + ("temperature" to -1.0))
        }
        assertThrows(IllegalArgumentException::class.java) { ProjectConfiguration.validateValue("ai.nothing", 1L) }
    }

    @Test
    fun colorsParseAsArgb() {
        assertEquals(0xFF174B75.toInt(), parseColor("#174B75"))
        assertEquals(0x80174B75.toInt(), parseColor("#80174b75"))
        // These are rejected in turn: no leading #, five digits, a sign, and non-hex digits.
        listOf("174B75", "#174B7", "#-74B75", "#GG4B75").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { parseColor(it) }
        }
    }
}
