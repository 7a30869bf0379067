/*
 * Builds the player's renderer and media source factories so that MP4 Opus audio passes through
 * the gapless track during extraction and through PlaybackAudioRenderer during decoding. The two
 * halves work together, because the renderer looks for the marker that the track sets on the
 * format.
 */
package link.roadio.riff.playback

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.ExtractorsFactory

internal object StockPlayback {
  fun renderers(context: Context): DefaultRenderersFactory =
    object : DefaultRenderersFactory(context) {
      override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
      ) {
        // Any extension mode keeps the stock audio renderer list, so PlaybackAudioRenderer is not
        // used in that case.
        if (extensionRendererMode != EXTENSION_RENDERER_MODE_OFF) {
          super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
          )
          return
        }
        // With extensions off, this single renderer replaces the default audio renderers and
        // reuses this factory's codec adapter factory.
        out.add(
          PlaybackAudioRenderer(
            context,
            codecAdapterFactory,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            audioSink,
          )
        )
      }
    }

  /**
   * Passing a different extractors factory skips the MP4 Opus wrapping unless that factory is
   * itself an OpusMp4GaplessExtractors.
   */
  @OptIn(UnstableApi::class)
  fun sources(
    dataSource: DataSource.Factory,
    extractors: ExtractorsFactory = OpusMp4GaplessExtractors(),
  ): DefaultMediaSourceFactory = DefaultMediaSourceFactory(dataSource, extractors)
}
