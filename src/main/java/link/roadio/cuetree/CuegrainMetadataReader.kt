/*
 * Turns a Cuegrain parse report into an Observation. Album-level structure tags come from the
 * first tagged embedded source, and every source whose entries form a valid multi-track layout
 * becomes one table observation. Parsing polls cancellation through its progress callback. Each
 * source's entries are ordered by its root table of contents when one exists, checked, and given
 * start and end times in microseconds. A source that fails any check adds an INVALID_STRUCTURE
 * diagnostic instead of a table.
 */
package link.roadio.cuetree

import java.io.IOException
import link.roadio.cuegrain.Cuegrain
import link.roadio.cuegrain.Entry
import link.roadio.cuegrain.MediaInput
import link.roadio.cuegrain.MediaTime
import link.roadio.cuegrain.Metadata
import link.roadio.cuegrain.ParseOptions
import link.roadio.cuegrain.Source

public class CuegrainMetadataReader : MetadataReader {
    override fun acquire(input: MediaInput, hint: String, cancellation: Cancellation, high: ((MediaInput) -> Long)?): AcquiredObservation
        = super.acquire(input, hint, cancellation, high)

    override fun read(input: MediaInput, hint: String, cancellation: Cancellation): Observation {
        // The progress callback calls cancellation.check on every report, so cancelling can
        // interrupt the parse itself.
        val report = Cuegrain(ParseOptions(cancelled = { cancellation.check(); false }))
            .read(input, hint)
        // An input read failure aborts the whole read instead of returning partial results.
        if (report.diagnostics.any { it.code == "INPUT_IO" }) throw IOException("Cuegrain input read failed")
        // Album-level fields come from the first embedded tag source that carries any tags.
        val structure = report.sources.firstOrNull {
            it.kind in setOf("id3", "flac", "vorbis", "opus", "mp4", "id3v1") && it.tags.isNotEmpty()
        }?.let { source ->
            Metadata.normalized(source.tags, cue = false).let {
                // mediaKind is kept only for mp4 sources.
                if (source.kind == "mp4") it else it - "mediaKind"
            } + riffFeatureAttributes(source.riffFeatures)
        }.orEmpty()
        val diagnostics = report.diagnostics
            .map { Diagnostic(it.code, input.id, it.message) }
            .toMutableList()
        val tables = mutableListOf<TableObservation>()
        val recognition = mutableMapOf<String, List<List<Source>>>()
        report.sources.forEachIndexed { index, source ->
            cancellation.check()
            // Sources without entries are skipped without any diagnostic.
            if (source.entries.isEmpty()) return@forEachIndexed
            // Any failed requirement marks the source as not a usable multi-track structure.
            val validated = try {
                // Any error-severity diagnostic in the report invalidates every source that has
                // entries.
                require(report.diagnostics.none { it.severity == "error" })
                val entries = orderedEntries(source)
                    .filter { it.kind != "data" }
                // At least two non-data entries are needed.
                require(entries.size > 1)
                val files = source.files.associateBy { it.id }
                val sections = entries.map { entry ->
                    val start = requireNotNull(entry.start)
                    // A start in another file must name one of the source's files, or the source
                    // is invalid.
                    val reference = if (start.file == input.id) null else {
                        requireNotNull(files[start.file])
                    }
                    val local = reference?.let {
                        // A reference that resolves back to this input is treated as local (null).
                        if ((it.resolvedInput ?: it.path) == input.id) null else it.path
                    }
                    // An end time must lie in the same file as its start.
                    val end = entry.end?.also { require(it.file == start.file) }?.time
                    Section(
                        local,
                        Span(micros(start.time), end?.let(::micros)),
                        Metadata.normalized(entry.tags, cue = source.kind == "cue") +
                            riffFeatureAttributes(entry.riffFeatures) +
                            listOfNotNull(entry.number?.let { "trackNumber" to listOf(it.toString()) }).toMap()
                    )
                }
                // Within each file, starts must strictly increase, so two entries starting at 0 µs
                // invalidate the source.
                sections.groupBy { it.reference }.values.forEach { sameFile ->
                    require(sameFile.zipWithNext().all { it.first.span.beginUs!! < it.second.span.beginUs!! })
                }
                // For example, a cue source at position 2 of report.sources becomes "cue:2".
                val candidate = "${source.kind}:$index"
                tables += TableObservation(
                    candidate,
                    Metadata.normalized(source.tags, cue = source.kind == "cue"),
                    sections
                )
                recognition[candidate] = entries.map { entry ->
                    listOf(Source(source.kind, entry.id, source.location, entry.tags, gains = Metadata.gains(entry.tags)))
                }
                true
            } catch (e: IllegalArgumentException) {
                false
            } catch (e: ArithmeticException) {
                false
            }
            if (!validated) {
                diagnostics += Diagnostic(
                    "INVALID_STRUCTURE",
                    input.id,
                    "Not a valid multi-track structure: ${source.kind}"
                )
            }
        }
        return Observation(
            structure,
            tables,
            diagnostics,
            report.sources,
            input.id,
            sectionGainSources = recognition
        )
    }

    // Walks the single ordered root table of contents depth-first to put the entries in order.
    private fun orderedEntries(source: Source): List<Entry> {
        if (source.tables.isEmpty()) return source.entries
        // Exactly one root table is required.
        val root = requireNotNull(source.tables.filter { it.root }.singleOrNull())
        require(root.ordered)
        val tables = source.tables.associateBy { it.id }
        val entries = source.entries.associateBy { it.id }
        // Duplicate table or entry ids are rejected.
        require(tables.size == source.tables.size && entries.size == source.entries.size)
        val result = mutableListOf<Entry>()
        val visitedTables = mutableSetOf<String>()
        fun visit(id: String) {
            // Each id may be visited once, which rejects repeats and cycles.
            require(visitedTables.add(id)) { "Repeated or cyclic TOC child" }
            // Entry ids are leaves and are added without descending.
            entries[id]?.let { result += it; return }
            requireNotNull(tables[id]).also { require(it.ordered) }.children.forEach { visit(it) }
        }
        visit(root.id)
        // Every entry must be reachable from the root.
        require(result.size == source.entries.size)
        return result
    }

    /**
     * BigInteger keeps ticks × 1,000,000 from overflowing, and the division truncates. For
     * example, 44100 ticks at timescale 44100 give 1,000,000 µs, and a result too large for a Long
     * throws.
     */
    private fun micros(time: MediaTime): Long =
        time.ticks.toBigInteger().multiply(1_000_000.toBigInteger())
            .divide(time.timescale.toBigInteger()).longValueExact()
}
