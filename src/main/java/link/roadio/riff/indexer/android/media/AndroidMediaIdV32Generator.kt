/*
 * Supplies the Android input side of Media.ID v32 formation. openInput chooses byte-level random
 * access for RIFF/WAVE sources it can read raw, and MediaExtractor access units for everything
 * else. Random-access bytes come from a borrowed MediaInput, a file channel for plain paths, or an
 * asset file descriptor for URIs, each bounded by a base offset and a size. The access-unit path
 * probes the first audio track once at construction and keeps that extractor for the first cursor.
 * Later cursors open fresh extractors and fail if the track index differs. Hashing goes to native
 * XXH3 through NativeSession.
 */
package link.roadio.riff.indexer.android.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import link.roadio.cuegrain.CachedMediaInput
import link.roadio.cuegrain.MediaInput
import link.roadio.cuegrain.identity.MediaIdBenchmarkObserver
import link.roadio.cuegrain.identity.MediaIdV32AccessUnitCursor
import link.roadio.cuegrain.identity.MediaIdV32AccessUnitInput
import link.roadio.cuegrain.identity.MediaIdV32FullScanReason
import link.roadio.cuegrain.identity.MediaIdV32Generator
import link.roadio.cuegrain.identity.MediaIdV32Input
import link.roadio.cuegrain.identity.MediaIdV32RandomAccessInput
import link.roadio.cuegrain.identity.MediaIdXxh3Factory
import link.roadio.cuegrain.identity.MediaIdXxh3Session
import link.roadio.riff.indexer.android.cuetree.AndroidDescriptorMedia
import link.roadio.riff.indexer.core.model.IndexingException
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.storage.hash.NativeXxh3Factory
import link.roadio.riff.storage.hash.nativeXxh3

/**
 * When borrowedInput is given, it replaces opening the locator for random access. After
 * CachedMediaInput layers are unwrapped, it may also supply the extractor's descriptor.
 */
internal class AndroidMediaIdV32Generator(
    private val context: Context,
    benchmarkObserver: MediaIdBenchmarkObserver? = null,
    onFullScan: (MediaIdV32FullScanReason) -> Unit = {},
    private val borrowedInput: MediaInput? = null
) : MediaIdV32Generator<SourceMedia>(
    xxh3Factory = MediaIdXxh3Factory(::NativeSession),
    platform = "android",
    describeSource = SourceMedia::relativePath,
    benchmarkObserver = benchmarkObserver,
    onFullScan = onFullScan
) {
    // Raw WAVE sources are read directly; anything else (or any open failure) goes through MediaExtractor.
    override fun openInput(source: SourceMedia): MediaIdV32Input {
        // Any failure to open random access is swallowed so the extractor path can still be tried,
        // for example a URI whose descriptor cannot be opened.
        val input = runCatching { openRandomAccess(source.locator) }.getOrNull()
        if (input != null) {
            // If header probing or the raw-support check throws, the probe input is closed before
            // rethrowing so its channel and descriptor do not stay open.
            try {
                if (input.isRiffWave() && supportsWaveRaw(input)) return input
            } catch (throwable: Throwable) {
                input.close()
                throw throwable
            }
            // The source is not WAVE or not readable raw, so the probe input is closed before
            // falling back, since the extractor opens the source on its own.
            input.close()
        }
        return AndroidAccessUnitInput(context, source.locator, borrowedInput)
    }

    private fun openRandomAccess(locator: String): MediaIdV32RandomAccessInput {
        // A borrowed input is wrapped instead of reopened, and this wrapper never closes it.
        borrowedInput?.let { borrowed ->
            return object : MediaIdV32RandomAccessInput {
                override val size = borrowed.length
                override fun readFully(offset: Long, bytes: ByteArray, destinationOffset: Int, length: Int) {
                    require(destinationOffset >= 0 && length >= 0 && destinationOffset <= bytes.size - length)
                    borrowed.read(offset, length).copyInto(bytes, destinationOffset)
                }
                override fun close() = Unit
            }
        }
        if (!locator.contains("://") && !locator.startsWith("content:")) {
            val channel = FileChannel.open(Paths.get(locator), StandardOpenOption.READ)
            return AndroidRandomAccessInput(channel, 0L, channel.size(), channel)
        }
        // A null descriptor becomes OPEN_FAILED, which openInput discards in favour of the
        // extractor path.
        val descriptor = context.contentResolver.openAssetFileDescriptor(Uri.parse(locator), "r")
            ?: throw IndexingException("OPEN_FAILED", "Unable to open media descriptor")
        val stream = FileInputStream(descriptor.fileDescriptor)
        // declaredLength is negative when the descriptor runs to end of file. The length is then
        // the channel size minus startOffset, e.g. a 10000-byte file starting at 512 gives 9488.
        val length = descriptor.declaredLength.takeIf { it >= 0L } ?: (stream.channel.size() - descriptor.startOffset)
        // Both the stream and the descriptor are listed as resources, so close releases them along
        // with the channel.
        return AndroidRandomAccessInput(stream.channel, descriptor.startOffset, length, stream, descriptor)
    }

    private class AndroidAccessUnitInput(
        private val context: Context,
        private val locator: String,
        private val borrowed: MediaInput?
    ) : MediaIdV32AccessUnitInput {
        /**
         * Track index, channel count and duration are fixed at construction. Every later cursor is
         * checked against audioTrack.
         */
        private val audioTrack: Int
        private val channelCountValue: Int?
        private val durationValue: Long?
        private var initialExtractor: MediaExtractor? = null

        init {
            val extractor = configuredExtractor(context, locator, borrowed)
            try {
                audioTrack = extractor.firstAudioTrack()
                val format = extractor.getTrackFormat(audioTrack)
                // A missing or non-positive channel count becomes null instead of failing, and
                // duration is handled the same way.
                channelCountValue = format.takeIf { it.containsKey(MediaFormat.KEY_CHANNEL_COUNT) }
                    ?.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    ?.takeIf { it > 0 }
                durationValue = format.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }
                    ?.getLong(MediaFormat.KEY_DURATION)
                    ?.takeIf { it > 0L }
                initialExtractor = extractor
            } catch (throwable: Throwable) {
                // The assignment is the final step, so any earlier failure finds the field unset
                // and releases the extractor here.
                if (initialExtractor !== extractor) extractor.release()
                throw throwable
            }
        }

        override val channelCount: Int? get() = channelCountValue
        override val durationUs: Long? get() = durationValue

        override fun openCursor(sourceTimeUs: Long?): MediaIdV32AccessUnitCursor {
            // The first cursor takes over the extractor probed at construction and clears the
            // field so close does not release it too. Every later cursor opens a new extractor.
            val extractor = initialExtractor?.also { initialExtractor = null } ?: configuredExtractor(context, locator, borrowed)
            try {
                val selectedTrack = extractor.firstAudioTrack()
                // A fresh extractor re-probes the source, so a different first audio track index
                // means the source changed between opens.
                if (selectedTrack != audioTrack) {
                    throw IndexingException("SOURCE_CHANGED", "Selected audio track changed during Media.ID formation")
                }
                extractor.selectTrack(selectedTrack)
                if (sourceTimeUs != null) {
                    try {
                        // SEEK_TO_PREVIOUS_SYNC lands on a sync sample at or before the requested
                        // time, so access units can start earlier than sourceTimeUs.
                        extractor.seekTo(sourceTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    } catch (exception: RuntimeException) {
                        throw IndexingException("SEEK_UNAVAILABLE", "Media source cannot seek for Media.ID", exception)
                    }
                }
                return AndroidAccessUnitCursor(extractor)
            } catch (throwable: Throwable) {
                // The cursor owns the extractor only once it is returned, so on failure it is
                // released here, whether it came from construction or is new.
                extractor.release()
                throw throwable
            }
        }

        /**
         * Releases only an extractor that no cursor has taken, since cursors release their own.
         */
        override fun close() {
            initialExtractor?.release()
            initialExtractor = null
        }
    }

    // Wraps one extractor that already has the track selected. advance must return true before any
    // read or size query.
    private class AndroidAccessUnitCursor(
        private val extractor: MediaExtractor
    ) : MediaIdV32AccessUnitCursor {
        private var positioned = false
        private var first = true

        override fun advance(): Boolean {
            // The first call does not move the extractor, because after selectTrack or seekTo it
            // already sits on a sample. It only checks that a sample exists, since
            // sampleTrackIndex is -1 at end of stream.
            val available = if (first) {
                first = false
                extractor.sampleTrackIndex >= 0
            } else {
                extractor.advance()
            }
            // positioned turns false at end of stream, so later reads fail their check.
            positioned = available
            return available
        }

        override fun readEncodedBytes(): ByteArray {
            check(positioned) { "Cursor is not positioned on an access unit" }
            // sampleSize is a Long, and anything above Int.MAX_VALUE cannot back a ByteArray.
            val size = extractor.sampleSize
            if (size > Int.MAX_VALUE) {
                throw IndexingException("INVALID_AUDIO_PACKET", "Encoded access unit exceeds Int.MAX_VALUE")
            }
            val bytes = ByteArray(size.toInt())
            // readSampleData fills from buffer offset 0 and returns the byte count. A short count
            // is reported as truncation instead of returning partial bytes.
            val read = extractor.readSampleData(ByteBuffer.wrap(bytes), 0)
            if (read != bytes.size) {
                throw IndexingException("TRUNCATED_AUDIO_PACKET", "MediaExtractor returned $read bytes for an access unit of ${bytes.size} bytes")
            }
            return bytes
        }

        override val encodedSize: Int
            get() {
                check(positioned) { "Cursor is not positioned on an access unit" }
                val size = extractor.sampleSize
                if (size > Int.MAX_VALUE) {
                    throw IndexingException("INVALID_AUDIO_PACKET", "Encoded access unit exceeds Int.MAX_VALUE")
                }
                return size.toInt()
            }

        override val presentationTimeUs: Long?
            get() {
                check(positioned) { "Cursor is not positioned on an access unit" }
                // The extractor reports -1 when no time is available, so any negative time becomes
                // null.
                return extractor.sampleTime.takeIf { it >= 0L }
            }

        override fun close() = extractor.release()
    }

    // Views the window of channel that starts at baseOffset and spans size bytes. close closes
    // each resource in order and ignores individual failures.
    private class AndroidRandomAccessInput(
        private val channel: FileChannel,
        private val baseOffset: Long,
        override val size: Long,
        private vararg val resources: AutoCloseable
    ) : MediaIdV32RandomAccessInput {
        override fun readFully(offset: Long, bytes: ByteArray, destinationOffset: Int, length: Int) {
            // The subtraction form cannot overflow. For example, offset 90 with length 20 and size
            // 100 fails because 90 > 80.
            require(offset >= 0L && length >= 0 && offset <= size - length)
            require(destinationOffset >= 0 && destinationOffset <= bytes.size - length)
            val buffer = ByteBuffer.wrap(bytes, destinationOffset, length)
            var position = baseOffset + offset
            // Positional reads leave the channel position alone. The loop is needed because a read
            // may return fewer bytes, and a result of 0 or -1 before the buffer fills means the
            // media is shorter than size.
            while (buffer.hasRemaining()) {
                val read = channel.read(buffer, position)
                if (read <= 0) throw IndexingException("TRUNCATED_MEDIA", "Media read ended at offset $offset")
                position += read
            }
        }
        override fun close() = resources.forEach { runCatching { it.close() } }
    }

    // update and digest share one native stream, while hash is a one-shot call that does not touch
    // it.
    private class NativeSession : MediaIdXxh3Session {
        private val stream = NativeXxh3Factory.create()
        override fun update(bytes: ByteArray, offset: Int, length: Int) = stream.update(bytes, offset, length)
        override fun hash(bytes: ByteArray): Long = nativeXxh3(bytes)
        override fun digest(): Long = stream.digest()
        override fun close() = stream.close()
    }

    private companion object {
        fun configuredExtractor(
            context: Context,
            locator: String,
            borrowed: MediaInput? = null
        ): MediaExtractor = MediaExtractor().apply {
            try {
                var candidate = borrowed
                // Unwraps nested CachedMediaInput layers so a descriptor-backed source underneath
                // can be handed to the extractor directly.
                while (candidate is CachedMediaInput) {
                    candidate = candidate.input
                }
                when (candidate) {
                    is AndroidDescriptorMedia -> setDataSource(candidate.descriptor, candidate.offset, candidate.length)
                    else -> if (!locator.contains("://") && !locator.startsWith("content:")) {
                        // Uses the same path-versus-URI test as openRandomAccess, so both routes
                        // agree on the kind of locator.
                        setDataSource(locator)
                    } else {
                        setDataSource(context, Uri.parse(locator), emptyMap())
                    }
                }
            } catch (throwable: Throwable) {
                // The extractor was just created inside apply, so it must be released here if
                // setDataSource fails.
                release()
                throw throwable
            }
        }

        fun MediaExtractor.firstAudioTrack(): Int {
            for (index in 0 until trackCount) {
                // The first track whose MIME starts with audio/ wins. Both construction and each
                // cursor rely on this returning the same index for an unchanged source.
                if (getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    return index
                }
            }
            throw IndexingException("NO_AUDIO_TRACK", "Media source has no audio track")
        }

        fun MediaIdV32RandomAccessInput.isRiffWave(): Boolean {
            // A RIFF/WAVE header needs 12 bytes: RIFF at bytes 0 to 3, a size field at 4 to 7, and
            // WAVE at 8 to 11.
            if (size < 12L) return false
            val header = ByteArray(12)
            readFully(0L, header)
            return header.copyOfRange(0, 4).decodeToString() == "RIFF" &&
                header.copyOfRange(8, 12).decodeToString() == "WAVE"
        }
    }
}
