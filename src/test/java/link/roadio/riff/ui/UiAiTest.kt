package link.roadio.riff.ui

import android.os.Environment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlin.math.abs
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.indexer.android.TrackExtractor
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.player.core.selection.AiHeatmap
import link.roadio.riff.player.playback.PlaybackMetadata
import link.roadio.riff.player.storage.PlaybackQueueKind
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.storage.DirectoryOpeningLinux
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UiApp.SCREEN, shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class, TrackExtractor::class])
class UiAiTest {
    private val ui = UiApp()

    @After
    fun close() = ui.close()

    @Test
    fun aiScreenShowsTheAnalysedTracksAndPlaysAQueueFromThePickedPoint() {
        PlayerHost.library()
        File(Environment.getExternalStorageDirectory(), "Music").walk().filter { it.extension == "wav" }.forEach { TrackExtractor.pcm(it.name, it.readBytes().copyOfRange(44, it.length().toInt())) }
        ui.launch()
        // The indexer's level-2 pass gives all five tracks an arousal and valence, which the heatmap counts.
        val cells = { map: AiHeatmap -> (0 until map.valenceCells).flatMap { v -> (0 until map.arousalCells).map { a -> Triple(v, a, map.candidateCount(v, a)) } } }
        ComposeScreen.until { ui.state.aiHeatmap?.let(cells).orEmpty().sumOf { it.third } == 5 }
        ComposeScreen.click("AI mood selection")
        ComposeScreen.shows(PlayerScreen.AI)
        ComposeScreen.node("Arousal 0.00; Valence 0.00; AI can make mistakes.")

        // A tap on the busiest cell picks its point; the status line counts the tracks there. Taps
        // land on the heatmap's own axes once its picture is drawn, and a later publication rebuilds
        // the heatmap around the selection, so each tap reads the heatmap and the canvas anew.
        var point = AiPoint(0f, 0f)
        ComposeScreen.until {
            val heatmap = ui.state.aiHeatmap!!
            val (valence, arousal, count) = cells(heatmap).maxBy { it.third }
            point = AiPoint(heatmap.arousalRange.valueAt((arousal + 0.5f) / heatmap.arousalCells), heatmap.valenceRange.valueAt((valence + 0.5f) / heatmap.valenceCells))
            val canvas = ComposeScreen.nodes().first { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.endsWith("; AI can make mistakes.") } }.boundsInWindow
            val at = aiPointToCanvas(point, canvas.width, canvas.height, false, heatmap.arousalRange, heatmap.valenceRange)
            ComposeScreen.tap(ui.activity.get().window.decorView, canvas.left + at.x, canvas.top + at.y)
            val selection = ui.state.aiSelection
            abs(selection.arousal - point.arousal) < 0.01f && abs(selection.valence - point.valence) < 0.01f &&
                formatAiStatusLine(selection.arousal, selection.valence, count) in ComposeScreen.texts()
        }
        assertEquals(point.arousal, ui.state.aiSelection.arousal, 0.01f)
        assertEquals(point.valence, ui.state.aiSelection.valence, 0.01f)

        // Play makes an AI queue of the analysed tracks, and the session plays it.
        ComposeScreen.click("Play AI queue")
        ComposeScreen.shows(PlayerScreen.PLAYBACK)
        val queue = PlayerProcessStore.current()!!.loadActiveQueue()!!
        assertEquals(PlaybackQueueKind.AI, queue.kind)
        assertEquals(5, queue.occurrences.map { it.mediaId }.distinct().size)
        ComposeScreen.until { ui.session.currentMediaItem?.mediaId in queue.occurrences.map { PlaybackMetadata.mediaItemId(it.occurrenceId) } }
    }
}
