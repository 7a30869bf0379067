package link.roadio.riff.indexer.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.media3.exoplayer.MediaExtractorCompat
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowParcelFileDescriptor

/** Robolectric hands the five-argument query to DocumentsProvider's final, unsupported form; a device goes through the Bundle form. */
@Implements(ContentResolver::class)
class SignalQueryContentResolver : ShadowContentResolver() {
    @RealObject private lateinit var resolver: ContentResolver

    @Implementation
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        resolver.query(uri, projection, selection, selectionArgs, sortOrder, null)
}

/** Robolectric's dup of a bare descriptor has no file behind it; reopen the same open file as a device's dup shares it. */
@Suppress("ACCIDENTAL_OVERRIDE")
@Implements(ParcelFileDescriptor::class)
class ProcDupParcelFileDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        @JvmStatic
        @Implementation
        fun dup(descriptor: FileDescriptor): ParcelFileDescriptor {
            val fd = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(descriptor)
            return ParcelFileDescriptor.open(File("/proc/self/fd/$fd"), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }
}

/**
 * A MediaExtractor over access units that a test registers under a path, or for a document URI (as the indexer
 * opens SAF sources) under the document's file name. Robolectric's own extractor has no sample times or seeking,
 * and reads no file: any other source is the file itself (a path, a document or an open descriptor), demuxed by
 * Media3's MediaExtractorCompat as a device's extractor reads it.
 */
@Implements(MediaExtractor::class)
class TrackExtractor {
    class Track(val format: MediaFormat, val units: List<Pair<Long, ByteArray>>)

    private lateinit var track: Track
    private var position = 0

    @Implementation
    protected fun setDataSource(path: String) {
        track = tracks[path] ?: demux(File(path))
    }

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        track = tracks[requireNotNull(uri.lastPathSegment).substringAfterLast('/')]
            ?: context.contentResolver.openFileDescriptor(uri, "r")!!.use { setDataSource(it.fileDescriptor, 0, it.statSize); track }
    }

    @Implementation
    protected fun setDataSource(descriptor: FileDescriptor, offset: Long, length: Long) {
        val fd = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(descriptor)
        track = demux(File("/proc/self/fd/$fd").canonicalFile)
    }

    @Implementation protected fun getTrackCount() = 1
    @Implementation protected fun getTrackFormat(index: Int) = MediaFormat(track.format)
    @Implementation protected fun selectTrack(index: Int) = Unit
    @Implementation protected fun release() = Unit
    @Implementation protected fun getSampleTime() = track.units.getOrNull(position)?.first ?: -1L
    @Implementation protected fun getSampleSize() = track.units.getOrNull(position)?.second?.size?.toLong() ?: -1L
    @Implementation protected fun getSampleFlags() = MediaExtractor.SAMPLE_FLAG_SYNC

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        position = maxOf(0, track.units.indexOfLast { it.first <= timeUs })
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val data = track.units.getOrNull(position)?.second ?: return -1
        buffer.position(offset)
        buffer.put(data)
        buffer.limit(offset + data.size).position(offset)
        return data.size
    }

    @Implementation
    protected fun advance(): Boolean = ++position < track.units.size

    companion object {
        val tracks = mutableMapOf<String, Track>()

        /** The format of a track read from a file names the file, so that a device decoder can give its audio. */
        const val SOURCE = "riff-host-source"

        /** The first audio track of [file], every access unit read at open. */
        private fun demux(file: File): Track = MediaExtractorCompat(RuntimeEnvironment.getApplication()).run {
            setDataSource(file.path)
            val index = (0 until trackCount).first { getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            selectTrack(index)
            val units = buildList {
                // At the end of a FLAC stream MediaExtractorCompat keeps advancing to its last frame again.
                do add(sampleTime to ByteBuffer.allocate(sampleSize.toInt()).also { readSampleData(it, 0) }.array())
                while (advance() && sampleTime > last().first)
            }
            val format = getTrackFormat(index).apply { setString(SOURCE, file.path) }
            release()
            DeviceCodec.unitSizes[file.path] = units.map { it.first to it.second.size }
            Track(format, units)
        }

        /** Registers 16-bit stereo PCM at 44.1 kHz under [name], in access units of 1,024 frames as the device's extractor reads it. */
        fun pcm(name: String, pcm: ByteArray) {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 2).apply {
                setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                setLong(MediaFormat.KEY_DURATION, pcm.size / 4 * 1_000_000L / 44_100)
            }
            val units = (pcm.indices step 4_096).map { it / 4 * 1_000_000L / 44_100 to pcm.copyOfRange(it, minOf(it + 4_096, pcm.size)) }
            tracks[name] = Track(format, units)
        }
    }
}

/**
 * A device's audio decoder for the compressed formats the app admits. Fed from a file's track (see
 * [TrackExtractor.SOURCE]), each input buffer gives the file's own audio from its access unit's time to the
 * time of the unit after it, as Debian's ffmpeg decodes the file. Fed by the session's player, which reads
 * files itself, it gives silence as long as the time since the unit before, which is all a player needs
 * under Robolectric, where nothing is heard.
 */
@Implements(MediaCodec::class)
class DeviceCodec : ShadowMediaCodec() {
    private var previousUs = -1L

    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val format = inputFormat
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // PCM comes out in the encoding the track gives, 16-bit where it gives none.
        val (sampleFormat, sampleBytes) = sampleFormats.getValue(format.getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT))
        val frameBytes = channels * sampleBytes
        val source = format.getString(TrackExtractor.SOURCE)
        unit.set(
            when {
                size == 0 -> ByteArray(0)
                source == null -> {
                    val frames = if (previousUs < 0) 0 else ((presentationTimeUs - previousUs) * rate / 1_000_000).toInt()
                    ByteArray(frames.coerceIn(0, 65_536 / frameBytes) * frameBytes)
                }
                else -> {
                    // The buffer may hold several access units in a row; its audio runs to the end of the last.
                    val units = unitSizes.getValue(source)
                    val first = units.indexOfFirst { it.first == presentationTimeUs }
                    var last = first
                    var bytes = units[first].second
                    while (last + 1 < units.size && bytes + units[last + 1].second <= size) bytes += units[++last].second
                    val pcm = decoded(source, rate, channels, sampleFormat)
                    fun at(unit: Int) = units.getOrNull(unit)?.let { minOf(it.first * rate / 1_000_000 * frameBytes, pcm.size.toLong()).toInt() } ?: pcm.size
                    pcm.copyOfRange(at(first), at(last + 1))
                }
            },
        )
        previousUs = presentationTimeUs
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    @Implementation
    override fun native_flush() {
        previousUs = -1L
        super.native_flush()
    }

    companion object {
        /** The time and size of each access unit of each file a track was read from. */
        val unitSizes = java.util.concurrent.ConcurrentHashMap<String, List<Pair<Long, Int>>>()
        private val unit = ThreadLocal<ByteArray>()
        private val pcm = object : LinkedHashMap<String, ByteArray>(4, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>) = size > 4
        }

        /** ffmpeg's name and the size of a sample of each PCM encoding. */
        private val sampleFormats = mapOf(
            AudioFormat.ENCODING_PCM_16BIT to ("s16le" to 2), AudioFormat.ENCODING_PCM_24BIT_PACKED to ("s24le" to 3),
            AudioFormat.ENCODING_PCM_32BIT to ("s32le" to 4), AudioFormat.ENCODING_PCM_FLOAT to ("f32le" to 4),
        )

        /** The whole file as PCM in [sampleFormat] at [rate] and [channels], decoded by ffmpeg. */
        private fun decoded(path: String, rate: Int, channels: Int, sampleFormat: String): ByteArray = synchronized(pcm) {
            pcm.getOrPut("$path@$rate/$channels/$sampleFormat") {
                ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-f", sampleFormat, "-ar", "$rate", "-ac", "$channels", "-")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start().inputStream.use { it.readBytes() }
            }
        }

        /** Registers the device's decoders for FLAC, MP3, AAC, Vorbis and Opus; each takes a millisecond a buffer, as the raw one does. */
        fun install() = listOf(
            "flac" to MediaFormat.MIMETYPE_AUDIO_FLAC, "mp3" to MediaFormat.MIMETYPE_AUDIO_MPEG, "aac" to MediaFormat.MIMETYPE_AUDIO_AAC,
            "vorbis" to MediaFormat.MIMETYPE_AUDIO_VORBIS, "opus" to MediaFormat.MIMETYPE_AUDIO_OPUS,
        ).forEach { (name, mime) ->
            addDecoder("c2.android.$name.decoder", MediaFormat.createAudioFormat(mime, 48_000, 2)) { _, output ->
                SystemClock.sleep(1)
                output.put(unit.get())
            }
        }
    }
}

/**
 * A device's audio output: its buffer takes what it has room for, and it plays as the clock moves. Robolectric's
 * own takes every frame at once and counts it played, so a session's player would run through a track as fast as
 * it decodes, far ahead of what a test does meanwhile.
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var playing = false
    private var clockMs = 0L

    private fun written() = super.getPlaybackHeadPosition().toLong()

    private fun room(size: Int) = minOf(size, (track.bufferSizeInFrames - written() + getPlaybackHeadPosition()).toInt() * track.format.frameSizeInBytes)

    /** The frames played: while playing, the clock's time at the track's rate, up to the frames written. */
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (playing) played = minOf(written(), played + (now - clockMs) * track.sampleRate / 1_000)
        clockMs = now
        return played.toInt()
    }

    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) =
        super.native_write_byte(data, offset, room(size), format, blocking)

    @Implementation
    override fun native_write_native_bytes(data: ByteBuffer, offset: Int, size: Int, format: Int, blocking: Boolean) =
        super.native_write_native_bytes(data, offset, room(size), format, blocking)

    @Implementation
    override fun play() {
        getPlaybackHeadPosition()
        playing = true
        super.play()
    }

    @Implementation
    protected fun native_pause() {
        getPlaybackHeadPosition()
        playing = false
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
    }
}

/** Adds a decoder for [format] by [name] to the device's codec list, as Robolectric's codec shadows run it. */
fun addDecoder(name: String, format: MediaFormat, decode: ShadowMediaCodec.CodecConfig.Codec) {
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65_536, 65_536, decode))
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build(),
        ).build(),
    )
}
