/*
 * Runs the indexer process service under Robolectric against a granted Music folder and drives it
 * from a test player that uses the service's AIDL callback and reliable channel. Each test writes
 * media files, starts the service with start() and waits with waitFor() until a status pass ends.
 * It then reads the published artifacts back through their descriptors and decodes the catalog or
 * the analysis records. The Player's callbacks append statuses and notices to concurrent lists
 * while the test thread reads them. stop() runs after each test and may also run earlier, so it
 * must tolerate a second call.
 */
package link.roadio.riff.indexer.android.process

import android.content.Intent
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import link.roadio.cuegrain.TestMedia
import link.roadio.cuetree.FlatCatalogs
import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.android.DeviceCodec
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.indexer.android.TrackExtractor
import link.roadio.riff.indexer.android.cuetree.reconcileAnalysisSource
import link.roadio.riff.indexer.android.ipc.ArtifactReply
import link.roadio.riff.indexer.android.ipc.ReliableAndroidPeer
import link.roadio.riff.indexer.android.ipc.ReliableWire
import link.roadio.riff.indexer.android.ipc.duplicateArtifact
import link.roadio.riff.indexer.core.analysis.AnalysisGainSource
import link.roadio.riff.indexer.core.analysis.AnalysisGenre
import link.roadio.riff.indexer.core.analysis.AnalysisRecord
import link.roadio.riff.indexer.core.analysis.AnalysisState
import link.roadio.riff.indexer.core.analysis.CuetreeAnalysisCodec
import link.roadio.riff.indexer.core.ipc.reliable.ReliableAck
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket
import link.roadio.riff.indexer.core.ipc.reliable.ReliableResult
import link.roadio.riff.indexer.core.ipc.reliable.ScanAttemptJournal
import link.roadio.riff.indexer.core.ipc.reliable.ScanJournalProtocol
import link.roadio.riff.indexer.level1.Level1ReplayGainMetadata
import link.roadio.riff.ipc.indexer.IIndexerArtifactService
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle
import link.roadio.riff.ipc.player.IPlayerArtifactCallback
import link.roadio.riff.player.PlayerHost
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.storage.grantedTree
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.userstate.android.IndexerUserState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper

/** The indexer process started on a granted folder, with a player on the other side as PlayerLibraryRepository joins it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class])
class IndexerServiceTest {
    /**
     * controller is kept so stop() can destroy the running service; it is null when no service
     * runs.
     */
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<IndexerProcessService>? = null

    /** The player side: artifact callback, reliable peer and the scan-attempt journal it keeps for the indexer. */
    private class Player(val service: IIndexerArtifactService, private var refusedResets: Int) : IPlayerArtifactCallback.Stub() {
        /**
         * statuses keep every status in order. callbackNotices hold kind/volume/generation from
         * the artifact callback, and reliableNotices hold the same text from type-202 packets, so
         * the rescan test can compare the two.
         */
        val statuses = CopyOnWriteArrayList<String>()
        val reliableNotices = CopyOnWriteArrayList<String>()
        val callbackNotices = CopyOnWriteArrayList<String>()
        private val journal = ScanJournalProtocol(ScanAttemptJournal())
        private var indexerEpoch: String? = null
        /**
         * Only empty type-303 packets reach the decrement, and it happens after the comparison, so
         * refusedResets = 1 refuses exactly the first such reset and passes later ones to the
         * journal. Where the journal returns null, the packet is answered with a plain OK.
         */
        val peer = ReliableAndroidPeer { packet ->
            // A reset the player does not acknowledge leaves the library data as it is.
            if (packet.type == 303 && packet.fields.isEmpty() && refusedResets-- > 0) return@ReliableAndroidPeer ReliableResult(listOf("NO"))
            // The fields of a type-202 packet are joined with slashes, which gives the same
            // kind/volume/generation form the artifact callback records.
            journal.apply(packet.type, packet.fields, indexerEpoch) ?: ReliableResult(listOf("OK")).also {
                if (packet.type == 202) reliableNotices += packet.fields.joinToString("/")
            }
        }

        /**
         * The order matters. The callback is registered first, then the channel is opened to get
         * the indexer's epoch, which both the journal and the session name player-epoch|epoch need
         * before the peer connects. Outgoing packets and acks are sent by calling the service
         * directly.
         */
        fun connect() = apply {
            service.registerPlayerArtifactCallback(this)
            indexerEpoch = service.openReliableChannel(this, "player-epoch")
            peer.connect("player-epoch|$indexerEpoch", object : ReliableWire {
                override fun sendPacket(packet: ReliablePacket) =
                    service.receiveReliablePacket(packet.session, packet.seq, packet.type, packet.fields.toTypedArray())
                override fun sendAck(ack: ReliableAck) =
                    service.receiveReliableAck(ack.session, ack.seq, ack.result.fields.toTypedArray())
            })
        }

        /**
         * Packets and acks that arrive from the service are handed to the peer.
         */
        override fun receiveReliablePacket(session: String, seq: Long, type: Int, fields: Array<String>) =
            peer.receivePacket(session, seq, type, fields)
        // Across processes the handle arrives with a descriptor of its own, as the parcel duplicates it.
        override fun receiveReliableAck(session: String, seq: Long, fields: Array<String>, attachment: IndexerArtifactHandle?) =
            peer.receiveAck(session, seq, fields, attachment?.let(::duplicateArtifact))
        /**
         * The notice is recorded as kind/volume/generation, so it can be compared with the
         * reliable notices.
         */
        override fun onIndexerArtifactAvailable(kind: String, volumeId: String, generation: Long) {
            callbackNotices += "$kind/$volumeId/$generation"
        }
        // The reliable channel keeps only the newest of the statuses waiting to go, so each one is
        // heard here, where every status arrives in turn.
        override fun onIndexerStatusChanged(status: String) {
            statuses += status
        }
        /**
         * SAF listing issues are ignored by this test player.
         */
        override fun onSafListingIssueDetected(active: Int, activeLabels: Array<String>, unverified: Int, unverifiedLabels: Array<String>) = Unit
    }

    /**
     * The file is written under the Music folder of external storage, and its parent folders are
     * created first.
     */
    private fun put(path: String, bytes: ByteArray) =
        File(Environment.getExternalStorageDirectory(), "Music/$path").apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    /** A WAVE file, and its PCM as the device's extractor reads it. */
    private fun wave(path: String, pcm: ByteArray) {
        // The file on disk is a WAVE container around the PCM, while TrackExtractor gets the raw
        // PCM keyed by the bare file name, without its folder.
        put(path, TestMedia.wave(pcm))
        TrackExtractor.pcm(path.substringAfterLast('/'), pcm)
    }

    /** A granted folder with a cue sheet over one WAVE file, and a second WAVE file on its own. */
    private fun library() {
        // The cue's first track carries ReplayGain and RIFF_GENRE tags, while track Two and
        // single.wav carry none. The analysis tests rely on this to tell tagged gain from measured
        // gain.
        grantedTree("Music")
        wave("Album/album.wav", TestMedia.noise(1, 352_800))
        // INDEX 01 00:01:00 starts track Two one second in, since cue times are
        // minutes:seconds:frames.
        put("Album/album.cue", TestMedia.latin("""
            REM GENRE Rock
            PERFORMER "The Band"
            TITLE "First Album"
            FILE "album.wav" WAVE
              TRACK 01 AUDIO
                TITLE "One"
                REM REPLAYGAIN_TRACK_GAIN -6.50 dB
                REM REPLAYGAIN_TRACK_PEAK 0.5
                REM REPLAYGAIN_ALBUM_GAIN -7.00 dB
                REM RIFF_GENRE Rock
                REM RIFF_GENRE_CONFIDENCE 0.75
                INDEX 01 00:00:00
              TRACK 02 AUDIO
                TITLE "Two"
                INDEX 01 00:01:00
        """.trimIndent()))
        wave("Single/single.wav", TestMedia.noise(2, 176_400))
    }

    /**
     * The process name is set before create(), so the service starts as the :indexer process.
     * refusedResets is passed to the player, which refuses that many resets.
     */
    private fun start(refusedResets: Int = 0): Player {
        ShadowApplication.setProcessName("${app.packageName}:indexer")
        val started = Robolectric.buildService(IndexerProcessService::class.java).create().also { controller = it }
        return Player(IIndexerArtifactService.Stub.asInterface(started.get().onBind(Intent())), refusedResets).connect()
    }

    /** The indexer process ends with its service, and its user state goes with it. */
    @After
    fun stop() {
        // Nulling the controller means a second call, such as @After following a test that called
        // stop() itself, destroys nothing.
        controller?.destroy()
        controller = null
        IndexerUserState.activate()
    }

    /** The reliable peers retry on SystemClock, which Robolectric moves only as the main looper idles. */
    private fun waitFor(condition: () -> Boolean) {
        // The 60 s deadline is in real time. Each round idles the main looper by 100 ms of its
        // clock, then sleeps 20 ms of real time so work on other threads can progress.
        val deadline = System.nanoTime() + 60_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /**
     * A pass counts as done when the newest status is empty and audio analysis was reported.
     * Clearing statuses before a rescan makes the next pass report its own analysis.
     */
    private fun Player.passFinished() = statuses.lastOrNull() == "" && statuses.any { it.startsWith("Analyzing audio") }

    /**
     * Reads length bytes from the handle's offset in its descriptor, looping because a read may
     * return fewer bytes than asked; the stream closes the descriptor at the end.
     */
    private fun IndexerArtifactHandle.bytes(): ByteArray = ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
        input.channel.position(offset)
        ByteArray(length.toInt()).also { bytes -> var read = 0; while (read < bytes.size) read += input.read(bytes, read, bytes.size - read) }
    }

    /**
     * The four artifact kinds are paired in order with FlatCatalogs.names, fetched for the cuetree
     * volume and read as one catalog. A missing artifact fails at the !!.
     */
    private fun catalog(service: IIndexerArtifactService) = FlatCatalogs.read(
        FlatCatalogs.names.zip(listOf("CUMD", "CUAL", "CUAR", "CUGR")).associate { (name, kind) ->
            name to service.getCurrentArtifact(kind, "cuetree")!!.bytes()
        },
    ).snapshot()

    /**
     * The status checks pass the whole status list as their message, so a failure shows everything
     * the indexer reported.
     */
    @Test
    fun indexesGrantedFolderPublishesCatalogAndReportsProgress() {
        library()
        val player = start()
        waitFor { player.passFinished() }

        val catalog = catalog(player.service)
        val album = catalog.albums.single { it.title == "First Album" }
        assertEquals(listOf("One", "Two"), album.sources.map { catalog.nodes[it].attributes.getValue("title").single() })
        assertEquals(listOf("single.wav"), catalog.nodes.filter { it.kind == NodeKind.MEDIA && it.name == "single.wav" }.map { it.name })
        assertEquals(listOf("Rock"), catalog.genres.map { it.name })
        assertTrue(player.statuses.toString(), player.statuses.any { it.startsWith("Checking media folders: 3 checked") })
        assertTrue(player.statuses.toString(), player.statuses.any { it.startsWith("Updating media index: 2 / 2 checked") })
    }

    @Test
    fun playerFetchesCatalogOverReliableChannelAndHearsOfRescan() {
        library()
        val player = start()
        waitFor { player.passFinished() }
        // Request 100 asks for the current CUMD artifact of cuetree. The reply's attachment
        // carries a handle whose bytes must hash to its own xxh3, and closing the reply releases
        // it.
        val fetch = player.peer.request(100, listOf("CUMD", "cuetree"))
        waitFor { fetch.isDone }
        val reply = fetch.get()
        assertEquals(listOf("OK"), reply.fields)
        val handle = (reply.attachment as ArtifactReply).handle
        assertEquals("CUMD" to "cuetree", handle.artifactKind to handle.volumeId)
        assertEquals(handle.xxh3, nativeXxh3(handle.bytes()))
        reply.close()

        // A new file is added and request 101 asks for a rescan. The new generation must be higher
        // than the fetched handle's, and every artifact callback must also have arrived as a
        // reliable notice.
        put("Single/second.wav", TestMedia.wave(TestMedia.noise(3, 176_400)))
        player.statuses.clear()
        player.peer.request(101)
        waitFor { player.passFinished() }
        val notices = player.callbackNotices.filter { it.startsWith("CUMD/cuetree/") }
        assertTrue(notices.toString(), notices.any { it.substringAfterLast('/').toLong() > handle.generation })
        assertTrue(player.reliableNotices.containsAll(notices))
        // The two WAVE media nodes with a parent, other than album.wav, are single.wav and
        // second.wav.
        assertEquals(2, catalog(player.service).nodes.count { it.kind == NodeKind.MEDIA && it.parentId != null && it.name.endsWith(".wav") && it.name != "album.wav" })
    }

    @Test
    fun replayGainTagsAndMatchedGenresLandInTheAnalysisArtifact() {
        library()
        val player = start()
        waitFor { player.passFinished() }
        // ReplayGain tags are stored in 1/256 dB steps: -6.5 × 256 = -1,664 for the track and -7 ×
        // 256 = -1,792 for the album. The cue's genre comes with its 0.75 confidence.
        val analysis = CuetreeAnalysisCodec.decode(player.service.getCurrentArtifact("MDRG", "cuetree")!!.bytes())
        val one = catalog(player.service).nodes.single { it.kind == NodeKind.FRAGMENT && it.attributes["title"] == listOf("One") }
        val record = analysis.records.single { it.mediaId == one.id }
        assertEquals(AnalysisGainSource.REPLAY_GAIN, record.gainSource)
        assertEquals((-6.5 * 256).toInt().toShort(), record.trackGainQ8)
        assertEquals(AnalysisGainSource.REPLAY_GAIN to (-7 * 256).toShort(), record.albumSource to record.albumGainQ8)
        assertEquals(listOf(AnalysisGenre(11399, 0.75f)), record.genres)

        // Measured gain stays when its source is read again and still has no gain tags.
        val measured = AnalysisRecord(one.id, AnalysisState.AVAILABLE, AnalysisGainSource.MEASURED, trackGainQ8 = -1024, gainRevision = "r")
        // reconcileAnalysisSource must return the measured record unchanged when empty ReplayGain
        // metadata is read for the same gain revision r. The stored -1,024 is -4 dB.
        assertEquals(measured, reconcileAnalysisSource(measured, NodeKind.MEDIA, Level1ReplayGainMetadata(), true, null, "r").validate())
    }

    @Test
    @Config(shadows = [TrackExtractor::class])
    fun level2AnalysisDecodesScoresAndLandsInTheAnalysisArtifact() {
        library()
        PlayerHost.rawDecoder()
        val player = start()
        waitFor { player.passFinished() }
        val analysis = CuetreeAnalysisCodec.decode(player.service.getCurrentArtifact("MDRG", "cuetree")!!.bytes())
        val catalog = catalog(player.service)
        val single = catalog.nodes.single { it.kind == NodeKind.MEDIA && it.name == "single.wav" }
        val two = catalog.nodes.single { it.kind == NodeKind.FRAGMENT && it.attributes["title"] == listOf("Two") }
        // Sources without gain tags or AI tags get measured loudness and the model's scores.
        val records = analysis.records.filter { it.mediaId == single.id || it.mediaId == two.id }
        assertEquals(2, records.size)
        for (record in records) {
            assertEquals(AnalysisState.AVAILABLE, record.aiState)
            assertEquals(AnalysisGainSource.MEASURED, record.gainSource)
            assertTrue(listOf(record.pte, record.arousal, record.valence).all { it!! in -1f..1f })
        }
    }

    /** A tagged FLAC and MP3 of a tone at two levels, made by ffmpeg, are indexed, measured and scored from their audio. */
    @Test
    @Config(shadows = [TrackExtractor::class, DeviceCodec::class])
    fun flacAndMp3AreIndexedAndAnalysedFromTheirAudio() {
        grantedTree("Music")
        // ffmpeg writes 3 s of a 440 Hz stereo sine at volumes 0.5 and 0.1, titled by folder name
        // so each file's node can be found by its title.
        listOf("Flac/tone.flac" to "0.5", "Mp3/tone.mp3" to "0.1").forEach { (path, volume) ->
            val file = File(Environment.getExternalStorageDirectory(), "Music/$path").apply { parentFile!!.mkdirs() }
            val title = path.substringBefore('/')
            ProcessBuilder(
                "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3:sample_rate=44100", "-ac", "2",
                "-af", "volume=$volume", "-metadata", "title=$title", "-metadata", "artist=Tone", "-metadata", "genre=Rock", file.path,
            ).inheritIO().start().waitFor()
        }
        DeviceCodec.install()
        val player = start()
        waitFor { player.passFinished() }
        val analysis = CuetreeAnalysisCodec.decode(player.service.getCurrentArtifact("MDRG", "cuetree")!!.bytes())
        val (flac, mp3) = listOf("Flac", "Mp3").map { title ->
            val node = catalog(player.service).nodes.single { it.kind == NodeKind.MEDIA && it.attributes["title"] == listOf(title) }
            analysis.records.single { it.mediaId == node.id }
        }
        // 20 · log10(0.5 / 0.1) = 13.98 dB, so the MP3's gain, converted from 1/256 dB steps, must
        // be 14 dB above the FLAC's within half a dB.
        for (record in listOf(flac, mp3)) {
            assertEquals(AnalysisState.AVAILABLE, record.aiState)
            assertEquals(AnalysisGainSource.MEASURED, record.gainSource)
        }
        // The MP3's tone is 14 dB quieter, so it gets 14 dB more gain.
        assertEquals(14.0, (mp3.trackGainQ8!! - flac.trackGainQ8!!) / 256.0, 0.5)
    }

    @Test
    fun damagedLibraryIsRecreated() {
        library()
        start().let { player -> waitFor { player.passFinished() } }
        // The first service is stopped so that its catalog files under the active storage root can
        // each be overwritten with 64 zero bytes.
        stop()
        File(ApplicationDataStorage(app).activeRoot(), "indexer/cuetree").walk()
            .filter { it.isFile && it.name in FlatCatalogs.names }.forEach { it.writeBytes(ByteArray(64)) }

        // The player refuses the first reset; the user's rescan then rebuilds the library.
        val player = start(refusedResets = 1)
        waitFor { "Music library update stopped after an error" in player.statuses }
        player.peer.request(101)
        waitFor { player.passFinished() }
        assertTrue(player.statuses.toString(), "Clearing selected library data…" in player.statuses)
        assertEquals("First Album", catalog(player.service).albums.single { it.title == "First Album" }.title)
    }
}
