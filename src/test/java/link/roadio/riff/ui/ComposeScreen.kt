package link.roadio.riff.ui

import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaController
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import link.roadio.riff.MainActivity
import link.roadio.riff.indexer.android.process.IndexerProcessService
import link.roadio.riff.ipc.indexer.IIndexerArtifactService
import link.roadio.riff.player.PlayerHost
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

/** What the Compose windows on screen show (the activity and its dialogs), read from their semantics. */
internal object ComposeScreen {
    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Robolectric draws no frames, and Compose measures an invalidated tree as it draws; like
     * Compose's own test rule, this measures and places each root before reading it.
     */
    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews.flatMap(::roots)
        .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    private fun SemanticsNode.words() = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Visible text and descriptions. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun tags(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Waits until [condition] holds, telling what shows when it never does. */
    fun until(stepMs: Long = 100, condition: () -> Boolean) = try {
        PlayerHost.waitFor(stepMs, condition)
    } catch (timeout: IllegalStateException) {
        throw AssertionError("Timed out; showing ${tags()} ${texts()}", timeout)
    }

    fun shows(screen: PlayerScreen) = until { "screen:$screen" in tags() }

    /** The enabled control described by [label], or by a description that starts with "[label];". */
    private fun control(label: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.words().any { it == label || it.startsWith("$label;") } &&
            SemanticsActions.OnClick in node.config && SemanticsProperties.Disabled !in node.config
    }

    /** The node described by [label], once it shows. */
    fun node(label: String): SemanticsNode {
        until { nodes().any { label in it.words() } }
        return nodes().first { label in it.words() }
    }

    /** A finger's tap at ([x], [y]) on [view]. */
    fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    fun click(label: String) {
        until { control(label) != null }
        control(label)!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun longClick(label: String) {
        until { control(label) != null }
        control(label)!!.config[SemanticsActions.OnLongClick].action!!.invoke()
    }

    /** Types [text] into the field tagged [tag]. */
    fun type(tag: String, text: String) {
        until { tag in tags() }
        nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }
}

/**
 * MainActivity as the app starts it, on the library of [PlayerHost], with the services the player
 * binds. Each test class runs in its own JVM, as one app process.
 */
internal class UiApp : AutoCloseable {
    val app = PlayerHost.app
    lateinit var activity: ActivityController<MainActivity>
    private val stops = mutableListOf<() -> Unit>()
    /** A controller of the playback session, as another app would see it. */
    lateinit var session: MediaController
    val controller
        get() = MainActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(activity.get()) as RiffPlayerUiController
    val state get() = controller.state

    /** An action as the UI sends it. */
    fun dispatch(action: PlayerUiAction) = activity.get().dispatch(action)

    private lateinit var indexer: ServiceController<IndexerProcessService>

    /** The indexer and playback services, reachable once the selected storage is ready. */
    fun services() {
        val indexer = PlayerHost.startIndexer().also { this.indexer = it }
        val (service, session) = PlayerHost.session()
        this.session = session
        stops += { session.release(); service.destroy(); indexer.destroy() }
    }

    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The app on the indexed library at its main screen: the indexer's pass has ended and the screen
     * holds its last publication, so no later one replaces a status or heatmap that a test waits on.
     */
    fun launch() = apply {
        PlayerHost.library()
        PlayerHost.rawDecoder()
        services()
        start()
        ComposeScreen.shows(PlayerScreen.MAIN)
        val pass = IndexerProcessService::class.java.getDeclaredField("pipelineScheduled").apply { isAccessible = true }.get(indexer.get()) as AtomicBoolean
        val artifacts = IIndexerArtifactService.Stub.asInterface(indexer.get().onBind(Intent()))
        ComposeScreen.until {
            val published = artifacts.getCurrentArtifact("CUMD", "cuetree")?.also { it.descriptor?.close() }
            !pass.get() && state.libraryGeneration == published?.generation &&
                state.root.children.any { it.id == "category:albums" && it.children.size == 3 }
        }
    }

    fun category(id: String) = state.root.children.single { it.id == id }.children

    /** A removable card, mounted, holding the app's data folder. */
    fun card(): File = app.getExternalFilesDir(null)!!.also { card ->
        File(card, "riff-data-v1").mkdirs()
        ShadowEnvironment.setExternalStorageRemovable(card, true)
        ShadowEnvironment.setExternalStorageEmulated(card, false)
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED)
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("card", card, "Card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid("ABCD-1234").build(),
        )
    }

    companion object {
        /** A head unit's landscape screen. */
        const val SCREEN = "w1024dp-h600dp-land"
    }

    override fun close() {
        if (::activity.isInitialized) activity.pause().stop().destroy()
        stops.reversed().forEach { it() }
    }
}
