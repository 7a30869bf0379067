package link.roadio.riff.indexer.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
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
 * opens SAF sources) under the document's file name. Robolectric's own extractor has no sample times or seeking.
 */
@Implements(MediaExtractor::class)
class TrackExtractor {
    class Track(val format: MediaFormat, val units: List<Pair<Long, ByteArray>>)

    private lateinit var track: Track
    private var position = 0

    @Implementation
    protected fun setDataSource(path: String) {
        track = requireNotNull(tracks[path])
    }

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) =
        setDataSource(requireNotNull(uri.lastPathSegment).substringAfterLast('/'))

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

/** Adds a decoder for [format] by [name] to the device's codec list, as Robolectric's codec shadows run it. */
fun addDecoder(name: String, format: MediaFormat, decode: (ByteBuffer, ByteBuffer) -> Unit) {
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> decode(input, output) })
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build(),
        ).build(),
    )
}
