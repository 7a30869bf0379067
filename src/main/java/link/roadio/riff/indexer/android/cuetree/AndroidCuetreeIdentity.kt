/*
 * Implements the cuetree media-id generator on Android. The high and low components come from
 * AndroidMediaIdV32Generator, and when a span is given they are hashed with the span bounds into a
 * fragment component using XXH3. Every call checks the cuetree Cancellation before and after the
 * work. A RuntimeException from generation is rethrown as an IOException unless the check shows
 * cancellation was the cause. A new generator is built per call, and it reports full-scan
 * admissions to the status callback under the track's display name.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.Context
import java.io.IOException
import java.util.concurrent.CancellationException
import link.roadio.cuegrain.CachedMediaInput
import link.roadio.cuegrain.MediaInput
import link.roadio.cuegrain.identity.fragmentIdentityComponent
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.MediaIdGenerator
import link.roadio.cuetree.Span
import link.roadio.riff.indexer.android.level1.fullMediaIdScanStatus
import link.roadio.riff.indexer.android.media.AndroidMediaIdV32Generator
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.storage.hash.nativeXxh3

internal class AndroidCuetreeIdentity(
    private val context: Context,
    private val status: (String) -> Unit = {},
) : MediaIdGenerator {
    override val scheme: String = "riff.android.media-id-v3.2.fragment-span-v1"

    private fun content(input: MediaInput): AndroidMediaIdV32Generator =
        AndroidMediaIdV32Generator(
            context,
            onFullScan = { reason ->
                status(fullMediaIdScanStatus(displayName(input), reason))
            },
            borrowedInput = input,
        )

    // Unwraps any chain of CachedMediaInput to the innermost input. It falls back to "Current
    // track" when that input is not an AndroidDescriptorMedia or has no display name.
    private fun displayName(input: MediaInput): String {
        var actual = input
        while (actual is CachedMediaInput) {
            actual = actual.input
        }
        return (actual as? AndroidDescriptorMedia)?.displayName ?: "Current track"
    }

    override fun high(
        input: MediaInput,
        span: Span?,
        cancellation: Cancellation,
    ): Long {
        cancellation.check()
        val component = try {
            // The source is described with input.id in both positions of SourceMedia.
            content(input).generateHigh(SourceMedia(input.id, input.id), signal(cancellation))
        } catch (error: RuntimeException) {
            // Checking again here lets a failure caused by cancellation surface as cancellation
            // rather than as an IOException.
            cancellation.check()
            throw IOException("Media identity unavailable", error)
        }
        cancellation.check()
        // Without a span, the whole-media high component is returned unchanged.
        return span?.let { fragment(70, component, it) } ?: component
    }

    override fun low(
        input: MediaInput,
        span: Span?,
        cancellation: Cancellation,
    ): Long {
        cancellation.check()
        val component = try {
            content(input).generateTail(SourceMedia(input.id, input.id), signal(cancellation))
        } catch (error: RuntimeException) {
            cancellation.check()
            throw IOException("Media discriminator unavailable", error)
        }
        cancellation.check()
        return span?.let { fragment(76, component, it) } ?: component
    }

    // Adapts the throwing Cancellation into a polled flag. The flag is true only when check throws
    // CancellationException, and any other exception from check propagates.
    private fun signal(cancellation: Cancellation): CancellationSignal = object : CancellationSignal {
        override val cancelled: Boolean
            get() = try {
                cancellation.check()
                false
            } catch (_: CancellationException) {
                true
            }

        override fun ensureAvailable() {
            cancellation.check()
        }
    }

    // Derives a fragment component from a content component the caller already has, so no
    // generation runs here. The low flag picks the same side that domain 76 picks in fragment.
    override fun fragmentComponent(
        contentComponent: Long,
        span: Span,
        low: Boolean,
        cancellation: Cancellation,
    ): Long {
        cancellation.check()
        return fragmentIdentityComponent(contentComponent, span.beginUs, span.endUs, low, ::nativeXxh3)
    }

    // Domain 76 marks the low component; any other domain is treated as high.
    private fun fragment(domain: Byte, contentPart: Long, span: Span): Long =
        fragmentIdentityComponent(contentPart, span.beginUs, span.endUs, domain == 76.toByte(), ::nativeXxh3)
}
