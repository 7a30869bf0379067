/*
 * The start: Riff on a music folder, with Robolectric as its Android host. This file is only the
 * host's part: the folder served by the document provider stand-in and granted to the app, a device's
 * media extractor and audio decoders (TrackExtractor, DeviceCodec), the bound services handed over
 * where Robolectric can't connect them itself, and a clock that moves. The app starts from its manifest and launcher activity and does the rest with its
 * own code; once its main screen shows the indexed library, the start prints the screen's visible text
 * and the albums, artists and genres, and writes a screenshot. Run by `mvn -q -Pstart verify -Dmusic=FOLDER` (without -Dmusic it makes a
 * small sample folder, app/target/sample-music).
 */
package link.roadio.riff

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import androidx.media3.session.MediaSessionService
import java.io.File
import link.roadio.riff.indexer.android.DeviceCodec
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.indexer.android.TrackExtractor
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.player.playback.RiffPlaybackService
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.storage.grantedTree
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserRows
import link.roadio.riff.ui.ComposeScreen
import link.roadio.riff.ui.PlayerScreen
import link.roadio.riff.ui.UiApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w640dp-h400dp-land",
    shadows = [
        DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class,
        TrackExtractor::class, DeviceCodec::class,
    ],
)
class RiffStart {
    @Test
    fun start() {
        val root = File(System.getProperty("root", "."))
        val given = System.getProperty("music").orEmpty()
        val music = if (given.isNotBlank()) File(given).let { if (it.isAbsolute) it else File(root, given) }
        else File(root, "app/target/sample-music").also { PlayerHost.sample(it) }
        require(music.isDirectory) { "No music folder at $music" }
        println("Riff: music folder $music")

        music.copyRecursively(File(Environment.getExternalStorageDirectory(), "Music"), overwrite = true)
        grantedTree("Music")
        PlayerHost.rawDecoder()
        DeviceCodec.install()
        PlayerHost.startIndexer()
        val app = PlayerHost.app
        val playback = Intent(MediaSessionService.SERVICE_INTERFACE)
            .setComponent(ComponentName(app, RiffPlaybackService::class.java))
        PlayerHost.bind(playback, Robolectric.buildService(RiffPlaybackService::class.java).create().get().onBind(playback)!!)

        val ui = UiApp().apply { start() }
        ComposeScreen.shows(PlayerScreen.MAIN)
        // Waits for the library the indexer published, then until the screen stays the same.
        ComposeScreen.until { !ui.state.libraryLoading && ui.category("category:albums").isNotEmpty() }
        var shown = emptyList<String>()
        ComposeScreen.until { ComposeScreen.texts().let { now -> (now == shown).also { shown = now } } }
        println("Riff main screen:")
        shown.filter(String::isNotBlank).distinct().forEach { println("  $it") }
        // Rows are put in order off the main thread, as the app does before it shows them.
        fun List<BrowserItem>.ordered() = also { (it as? BrowserRows)?.prepare() }
        listOf("Albums", "Artists", "Genres").forEach { category ->
            val rows = PlayerHost.offMain {
                ui.category("category:${category.lowercase()}").ordered().joinToString { row -> "${row.label} (${row.children.ordered().joinToString { it.label }})" }
            }
            println("Riff $category: $rows")
        }

        val view = ui.activity.get().window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File(System.getProperty("screenshot", "riff-start.png"))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Riff: screenshot $file")
    }
}
