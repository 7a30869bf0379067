package link.roadio.riff.player

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import android.os.IInterface
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import link.roadio.cuegrain.TestMedia
import link.roadio.riff.indexer.android.addDecoder
import link.roadio.riff.indexer.android.process.IndexerProcessService
import link.roadio.riff.ipc.indexer.IIndexerArtifactService
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle
import link.roadio.riff.ipc.player.IPlayerArtifactCallback
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryModel
import link.roadio.riff.player.playback.RiffPlaybackService
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.storage.grantedTree
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper

/**
 * One app process under Robolectric: a granted music folder, the indexer service reachable through
 * bindService as the player binds it, and a wait that lets the main looper and clocks move.
 */
internal object PlayerHost {
    val app get() = RuntimeEnvironment.getApplication()

    fun put(path: String, bytes: ByteArray, root: File = File(Environment.getExternalStorageDirectory(), "Music")) =
        File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    private fun cue(performer: String, title: String, genre: String, file: String, vararg tracks: String) = TestMedia.latin(
        "REM GENRE $genre\nPERFORMER \"$performer\"\nTITLE \"$title\"\nFILE \"$file\" WAVE\n" +
            tracks.mapIndexed { index, track -> "  TRACK 0${index + 1} AUDIO\n    TITLE \"$track\"\n    INDEX 01 00:0$index:00\n" }.joinToString(""),
    )

    /** The granted music folder with the sample library. */
    fun library() {
        grantedTree("Music")
        sample(File(Environment.getExternalStorageDirectory(), "Music"))
    }

    /** Two albums of two one-second tracks under cue sheets, and a loose single, in [root]. */
    fun sample(root: File) {
        put("Abba/gold.wav", TestMedia.wave(TestMedia.noise(1, 352_800)), root)
        put("Abba/gold.cue", cue("ABBA", "Gold", "Pop", "gold.wav", "Waterloo", "Mamma Mia"), root)
        put("Band/first.wav", TestMedia.wave(TestMedia.noise(2, 352_800)), root)
        put("Band/first.cue", cue("The Band", "First Album", "Rock", "first.wav", "One", "Two"), root)
        put("Single/single.wav", TestMedia.wave(TestMedia.noise(3, 176_400)), root)
    }

    /** Starts the indexer; the whole test runs under its process name, which its own checks ask for. */
    fun startIndexer(): ServiceController<IndexerProcessService> {
        ShadowApplication.setProcessName("${app.packageName}:indexer")
        val indexer = Robolectric.buildService(IndexerProcessService::class.java).create()
        bind(
            Intent().setComponent(ComponentName(app.packageName, IndexerProcessService::class.java.name)),
            crossProcess(IIndexerArtifactService.Stub.asInterface(indexer.get().onBind(Intent()))),
        )
        return indexer
    }

    /** A library client that the test watches, as the UI attaches one. */
    class Library : AutoCloseable {
        val models = CopyOnWriteArrayList<PlayerLibraryModel>()
        private val statuses = CopyOnWriteArrayList<String>()
        val client = PlayerCuetreeClient(app, onLibrary = { models += it }, onUnavailable = {}, onIndexerStatus = { statuses += it })
            .also { it.start() }

        /** Waits for the indexer's pass to end and its last publication to reach the player. */
        fun indexed(): PlayerLibraryModel {
            waitFor { statuses.lastOrNull() == "" && statuses.any { it.startsWith("Analyzing audio") } }
            repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
            waitFor { models.isNotEmpty() }
            return models.last()
        }

        override fun close() = client.close()
    }

    /**
     * A device's raw-audio codec passes PCM through unchanged, taking a millisecond a buffer (the
     * decoder's timings need Robolectric's clock to move).
     */
    fun rawDecoder() {
        addDecoder("c2.android.raw.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 2)) { input, output ->
            SystemClock.sleep(1)
            output.put(input)
        }
    }

    /** Starts the playback service and connects a controller to its session, as the UI does. */
    fun session(): Pair<ServiceController<RiffPlaybackService>, MediaController> {
        val component = ComponentName(app, RiffPlaybackService::class.java)
        val service = Robolectric.buildService(RiffPlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        bind(intent, service.get().onBind(intent)!!)
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        waitFor { future.isDone }
        return service to future.get()
    }

    /** Answers bindService for exactly this intent with [binder]. */
    fun bind(intent: Intent, binder: IBinder) =
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)

    /** Delegates every call; a proxy stands for each call's receiver so [arguments] can stand for the parcel. */
    private inline fun <reified T> delegate(target: T, crossinline arguments: (Array<Any?>) -> Array<Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            try {
                method.invoke(target, *arguments(args ?: emptyArray()))
            } catch (error: InvocationTargetException) {
                throw error.targetException
            }
        } as T

    /**
     * The indexer's binder as the player process sees it: a descriptor handed back arrives as the
     * player's own copy, which the indexer's closing of its copy leaves open.
     */
    private fun crossProcess(indexer: IIndexerArtifactService): IBinder {
        val remote = delegate(indexer) { args ->
            Array(args.size) { index ->
                (args[index] as? IPlayerArtifactCallback)?.let { player ->
                    delegate(player) { callbackArgs ->
                        Array(callbackArgs.size) { at -> (callbackArgs[at] as? IndexerArtifactHandle)?.let(::copy) ?: callbackArgs[at] }
                    }
                } ?: args[index]
            }
        }
        return object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface = remote
        }
    }

    private fun copy(handle: IndexerArtifactHandle) = IndexerArtifactHandle().also { copy ->
        IndexerArtifactHandle::class.java.fields.filterNot { Modifier.isStatic(it.modifiers) }.forEach { it.set(copy, it.get(handle)) }
        copy.descriptor = handle.descriptor?.let { ParcelFileDescriptor.dup(it.fileDescriptor) }
    }

    /** Runs [work] off the main thread, as the app does, while the main looper keeps going. */
    fun <T> offMain(work: () -> T): T {
        val result = java.util.concurrent.CompletableFuture.supplyAsync(work)
        waitFor { result.isDone }
        return result.join()
    }

    /**
     * Closes the process's store once its writes are saved. Robolectric's pipe is a file, so the
     * indexer can read a payload before its writer finishes; the session then retries, as it does
     * after any failed delivery.
     */
    fun closeStore() = offMain {
        PlayerProcessStore.current()?.awaitSaved()
        PlayerProcessStore.closeForRootChange()
    }

    /** The reliable peers retry on SystemClock, which Robolectric moves only as the main looper idles. */
    fun waitFor(stepMs: Long = 100, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 60_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out" }
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
