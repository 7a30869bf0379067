/*
 * Picks the first FormatReader that accepts the input's leading bytes and hint, runs it, and
 * records handled failures as diagnostics on a Report instead of throwing. acquire hands one
 * cached input to both parsing and the identity callback, and escalates only I/O failures.
 * readWithReferences follows cue file references through a FileResolver and parses each resolved
 * file once.
 */
package link.roadio.cuegrain

import java.io.IOException
import java.nio.BufferUnderflowException
import java.util.concurrent.CancellationException

import link.roadio.cuegrain.identity.MediaAcquisition
import link.roadio.cuegrain.identity.MediaIdentity

public class Cuegrain(
    public val options: ParseOptions = ParseOptions(),
    public val readers: List<FormatReader> = listOf(CueReader(), Id3Reader(), FlacReader(), OggReader(), Mp4Reader())
) {
    public fun read(input: MediaInput, hint: String? = null): Report {
        val context = ParseContext(input, options)
        val sources = ArrayList<Source>()
        try {
            // The probe is at most 32 bytes, and fewer for shorter inputs, so an empty input gives
            // a zero-length probe.
            val probe = context.read(0, minOf(32L, input.length).toInt())
            val reader = readers.firstOrNull { it.matches(probe, hint) }
            if (reader == null) context.diagnostic(
                "FORMAT_UNSUPPORTED", "No supported metadata reader", severity = "error"
            )
            else {
                sources += reader.read(context)
                sources.forEach { source ->
                    Metadata.diagnoseRiffFeatures(source.tags, context, source.id)
                    source.entries.forEach { entry ->
                        Metadata.diagnoseRiffFeatures(entry.tags, context, entry.id)
                    }
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            context.diagnostic("INPUT_IO", exception.message ?: "Read failed", severity = "error")
        } catch (exception: IllegalArgumentException) {
            // A ParseFailure supplies its own code; any other argument error gets the generic one.
            context.diagnostic(
                (exception as? ParseFailure)?.code ?: "METADATA_INVALID",
                exception.message ?: "Invalid metadata",
                severity = "error"
            )
        } catch (exception: BufferUnderflowException) {
            context.diagnostic(
                "METADATA_TRUNCATED", "Truncated structure", severity = "error"
            )
        } catch (exception: ArithmeticException) {
            context.diagnostic("METADATA_OVERFLOW", "Integer overflow", severity = "error")
        }
        val repaired = if (options.repairMojibake) sources.map { repairSource(it, options.detector) } else sources
        // Errors reported by readers during parsing count here too, not only the caught
        // exceptions.
        val hasError = context.diagnostics.any { it.severity == "error" }
        return Report(
            input.id,
            repaired,
            context.diagnostics.toList(),
            when {
                // Partial means sources were produced even though some error diagnostic exists.
                hasError && sources.isNotEmpty() -> "partial"
                hasError -> "error"
                else -> "ok"
            }
        )
    }

    @Throws(IOException::class)
    public fun acquire(
        input: MediaInput,
        hint: String? = null,
        identity: (MediaInput) -> MediaIdentity
    ): MediaAcquisition {
        // An existing cache is reused rather than nested inside another one.
        val stable = input as? CachedMediaInput ?: CachedMediaInput(input)
        val report = read(stable, hint)
        // Only I/O failures abort; other errors remain as diagnostics in the report.
        if (report.diagnostics.any { it.code == "INPUT_IO" }) {
            throw IOException("Media acquisition input failed")
        }
        return MediaAcquisition(report, identity(stable))
    }

    /**
     * Each input is parsed independently; failures that read handles become diagnostics and do not
     * stop the remaining inputs.
     */
    public fun readGroup(inputs: List<Pair<MediaInput, String?>>): List<Report> =
        inputs.map { (input, hint) -> read(input, hint) }

    public fun readWithReferences(
        input: MediaInput,
        hint: String? = null,
        resolver: FileResolver
    ): List<Report> {
        val report = read(input, hint)
        val related = linkedMapOf<String, Report>()
        fun resolve(source: Source): Source {
            // Only cue sources have their file references rewritten; other kinds pass through
            // unchanged.
            if (source.kind != "cue") return source
            return source.copy(
                files = source.files.map { ref ->
                    if (ref.resolvedInput != null) return@map ref
                    val resolved = resolver.resolve(source.location, ref)
                    if (resolved == null) return@map ref
                    // Skipping the input itself and files already parsed means each related file
                    // is read only once.
                    if (resolved.id != input.id && !related.containsKey(resolved.id)) {
                        // The text after the last dot becomes the hint, or empty text when there
                        // is no dot; for example, "disc.flac" gives "flac".
                        val extension = resolved.id.substringAfterLast('.', "")
                        related[resolved.id] = read(resolved, extension)
                    }
                    // The resolved id is recorded even when that file was parsed earlier or is the
                    // input itself.
                    ref.copy(resolvedInput = resolved.id)
                }
            )
        }
        // The main report comes first, followed by related reports in the order they were first
        // resolved.
        return listOf(report.copy(sources = report.sources.map(::resolve))) +
            related.values
    }
}
