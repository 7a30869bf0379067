/*
 * Opens a MediaExtractor on a source's locator and finds its first audio track.
 */
package link.roadio.riff.indexer.android.level2

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import link.roadio.riff.indexer.core.model.SourceMedia

fun openAudioExtractor(context: Context, source: SourceMedia): MediaExtractor =
    MediaExtractor().apply {
        try {
            // Locators with a scheme or a content: prefix go through a Uri, and anything else is
            // treated as a file path.
            if (source.locator.contains("://") || source.locator.startsWith("content:")) {
                setDataSource(context, Uri.parse(source.locator), emptyMap())
            } else {
                setDataSource(source.locator)
            }
        } catch (t: Throwable) {
            // Releases the extractor on failure so it does not leak, then rethrows the original
            // error.
            release()
            throw t
        }
    }

/**
 * Returns the lowest track index whose MIME type starts with audio/, or throws if there is none.
 */
fun MediaExtractor.audioTrack(): Int =
    (0 until trackCount).firstOrNull { getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
        ?: throw IllegalArgumentException("Media source has no audio track")
