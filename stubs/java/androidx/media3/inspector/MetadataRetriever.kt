/*
 * Stand-in for androidx.media3.inspector.MetadataRetriever (media3-inspector, which no registry
 * here serves): only the members Riff calls, each handing on to
 * androidx.media3.exoplayer.MetadataRetriever of Media3 1.10.0, which does the retrieval.
 */
package androidx.media3.inspector

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import com.google.common.util.concurrent.ListenableFuture
import androidx.media3.exoplayer.MetadataRetriever as ExoPlayerMetadataRetriever

class MetadataRetriever private constructor(private val retriever: ExoPlayerMetadataRetriever) : AutoCloseable {
    fun retrieveTrackGroups(): ListenableFuture<TrackGroupArray> = retriever.retrieveTrackGroups()

    fun retrieveDurationUs(): ListenableFuture<Long> = retriever.retrieveDurationUs()

    override fun close() = retriever.close()

    class Builder(context: Context, mediaItem: MediaItem) {
        private val builder = ExoPlayerMetadataRetriever.Builder(context, mediaItem)

        fun setMediaSourceFactory(factory: MediaSource.Factory): Builder = apply { builder.setMediaSourceFactory(factory) }

        fun build(): MetadataRetriever = MetadataRetriever(builder.build())
    }

    companion object {
        fun setMaximumParallelRetrievals(maximum: Int) = ExoPlayerMetadataRetriever.setMaximumParallelRetrievals(maximum)
    }
}
