package link.roadio.riff.ui

import android.os.Environment
import java.io.File
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.indexer.android.TrackExtractor
import link.roadio.riff.player.PlayerHost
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
        val cells = { ui.state.aiHeatmap?.let { map -> (0 until map.valenceCells).flatMap { v -> (0 until map.arousalCells).map { a -> Triple(v, a, map.candidateCount(v, a)) } } }.orEmpty() }
        ComposeScreen.until { cells().sumOf { it.third } == 5 }
        ComposeScreen.click("AI mood selection")
        ComposeScreen.shows(PlayerScreen.AI)

        // A tap on the busiest cell picks its point; the status line counts the tracks there.
        val heatmap = ui.state.aiHeatmap!!
        val (valence, arousal, count) = cells().maxBy { it.third }
        val point = AiPoint(heatmap.arousalRange.valueAt((arousal + 0.5f) / heatmap.arousalCells), heatmap.valenceRange.valueAt((valence + 0.5f) / heatmap.valenceCells))
        val canvas = ComposeScreen.node("Arousal 0.00; Valence 0.00; AI can make mistakes.").boundsInWindow
        val at = aiPointToCanvas(point, canvas.width, canvas.height, false, heatmap.arousalRange, heatmap.valenceRange)
        // Taps land on the heatmap's own axes once its picture is drawn.
        ComposeScreen.until { ComposeScreen.tap(ui.activity.get().window.decorView, canvas.left + at.x, canvas.top + at.y); ComposeScreen.texts().any { it.endsWith("C %2d".format(count)) } }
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
