/*
 * Repairs mojibake across all text fields of one track as a group. Each candidate comes from
 * encoding fields in one charset and decoding them in another, for Russian pairs (windows-1251 and
 * UTF-8) and Western European pairs (Latin-1 or windows-1252 read as UTF-8). A field changes only
 * if the round trip is exact and a per-field heuristic accepts it. The whole set must then pass
 * aggregate thresholds, and the external detector must report the expected encoding on a joined
 * byte sample. A repair is applied only when exactly one non-dominated candidate set survives;
 * otherwise every value is returned as is.
 */
package link.roadio.cuegrain.repair

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.CancellationException

object MojibakeRepair {

    /**
     * Returns one result per input value, in order, with repaired true only for fields
     * whose value actually changed.
     */
    fun repairTrack(
        values: List<String>,
        detector: MojibakeEncodingDetector,
    ): List<MojibakeRepairResult> {
        if (values.isEmpty()) return emptyList()
        // A single U+FFFD anywhere means bytes were already lost, so no field of the track is
        // touched.
        if (values.any { it.contains(UNICODE_REPLACEMENT_CHARACTER) }) return values.unchanged()

        // distinct merges identical sets from different charset pairs so they do not count as
        // rival repairs. Dominance pruning then keeps the broadest repair: if A changes fields 0
        // and 1 and B changes only field 0 the same way, A wins. If B changed field 0 to a
        // different string, neither dominates, singleOrNull yields null and nothing is repaired.
        return (
            russianCandidateSets(values, detector) +
                westernEuropeanCandidateSets(values, detector)
            )
            .distinct()
            .filter { it != values }
            .let { candidates ->
                candidates.filter { candidate ->
                    candidates.none { other ->
                        other != candidate && other.dominates(candidate, values)
                    }
                }
            }
            .singleOrNull()
            ?.let { repaired ->
                values.zip(repaired) { original, value ->
                    MojibakeRepairResult(value = value, repaired = original != value)
                }
            }
            ?: values.unchanged()
    }

    private fun List<String>.unchanged(): List<MojibakeRepairResult> =
        map { value -> MojibakeRepairResult(value = value, repaired = false) }

    // True when this set keeps every change of `other` and additionally changes at least one field `other` left as is.
    private fun List<String>.dominates(other: List<String>, original: List<String>): Boolean {
        var strictlyBetter = false
        for (index in indices) {
            // A field that other changed must be changed to exactly the same string here, or this
            // set cannot dominate.
            if (other[index] != original[index] && this[index] != other[index]) return false
            // Changing a field other left untouched is what makes this set strictly better; equal
            // sets never dominate each other.
            if (other[index] == original[index] && this[index] != original[index]) {
                strictlyBetter = true
            }
        }
        return strictlyBetter
    }

    /**
     * Tries three charset pairs and keeps those whose totals over all fields pass the Russian
     * thresholds.
     */
    private fun russianCandidateSets(
        values: List<String>,
        detector: MojibakeEncodingDetector,
    ): List<List<String>> {
        val original = values.sumRussianMetrics()
        return listOf(
            values.candidateSet(
                source = windows1251,
                target = UTF_8,
                expectedEncoding = MojibakeEncoding.UTF8,
                detector = detector,
                accepts = ::isRussianFieldCandidate,
            ),
            values.candidateSet(
                source = ISO_8859_1,
                target = windows1251,
                expectedEncoding = MojibakeEncoding.WINDOWS_1251,
                detector = detector,
                accepts = ::isRussianFieldCandidate,
            ),
            values.candidateSet(
                source = windows1252,
                target = windows1251,
                expectedEncoding = MojibakeEncoding.WINDOWS_1251,
                detector = detector,
                accepts = ::isRussianFieldCandidate,
            ),
        )
            .filterNotNull()
            .filter { candidate ->
                val repaired = candidate.sumRussianMetrics()
                // With 6 Cyrillic letters among 10 letters, the ratio test passes because 12 >=
                // 10. Evidence must also fall by at least 3 and score rise by at least 12, summed
                // over the whole track.
                candidate != values &&
                    repaired.cyrillicLetters >= MIN_CYRILLIC_LETTERS &&
                    repaired.cyrillicLetters * 2 >= repaired.letters &&
                    original.evidence - repaired.evidence >= MIN_RUSSIAN_EVIDENCE_REDUCTION &&
                    repaired.score - original.score >= MIN_RUSSIAN_SCORE_IMPROVEMENT
            }
    }

    private fun westernEuropeanCandidateSets(
        values: List<String>,
        detector: MojibakeEncodingDetector,
    ): List<List<String>> =
        listOf(
            values.candidateSet(
                source = ISO_8859_1,
                target = UTF_8,
                expectedEncoding = MojibakeEncoding.UTF8,
                detector = detector,
                accepts = ::isWesternEuropeanFieldCandidate,
            ),
            values.candidateSet(
                source = windows1252,
                target = UTF_8,
                expectedEncoding = MojibakeEncoding.UTF8,
                detector = detector,
                accepts = ::isWesternEuropeanFieldCandidate,
            ),
        )
            .filterNotNull()
            .filter { candidate ->
                val changed = values.zip(candidate).filter { (original, repaired) -> original != repaired }
                // Only changed fields are weighed. Multi-byte UTF-8 shown as several characters
                // collapses into one, so a real repair shrinks the code point count, for example
                // from 6 to 5.
                val originalWeight = changed.sumOf { (original, _) -> original.codePointCount(0, original.length) }
                val candidateWeight = changed.sumOf { (_, repaired) -> repaired.codePointCount(0, repaired.length) }
                // The changed fields must also yield at least two Latin letters in total, which
                // rejects repairs that only produce symbols.
                originalWeight > candidateWeight &&
                    changed.sumOf { (_, repaired) -> repaired.latinLetterCount() } >=
                    MIN_LATIN_LETTERS
            }

    private fun List<String>.candidateSet(
        source: Charset,
        target: Charset,
        expectedEncoding: MojibakeEncoding,
        detector: MojibakeEncodingDetector,
        accepts: (String, String) -> Boolean,
    ): List<String>? {
        // A field whose transcoding fails, is not reversible or is rejected by accepts stays as it
        // was, so a set can mix repaired and original fields.
        val candidate = map { value ->
            value.reversibleTranscode(source, target)
                ?.takeIf { repaired -> repaired != value && accepts(value, repaired) }
                ?: value
        }
        // Returning null here lets callers treat "no field changed" the same as "rejected".
        if (candidate == this) return null

        // The detector sees the fields re-encoded in the source charset, the bytes they presumably
        // had. If any field, even an unchanged one, cannot be encoded, the whole set is dropped.
        val input = joinedSample(source) ?: return null
        // Detector failures count as no detection, but CancellationException is rethrown so
        // coroutine cancellation still propagates.
        return runCatching { detector.detect(input) }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                null
            }
            ?.takeIf { detection ->
                detection.isReliable &&
                    detection.encoding == expectedEncoding &&
                    detection.bytesConsumed in 0..input.size
            }
            ?.let { candidate }
    }

    // Joins the fields, encoded back to the source charset, with newlines into a sample of at most 64 KiB.
    private fun List<String>.joinedSample(source: Charset): ByteArray? {
        // Input beyond 64 KiB is silently truncated, and once the buffer is full later fields and
        // separators add nothing.
        val buffer = ByteArray(CED_MAX_INPUT_BYTES)
        var writeIndex = 0
        for ((index, value) in this.withIndex()) {
            val encoded = value.encode(source) ?: return null
            // A newline goes only between fields and only while there is room, so no separator is
            // written before the first field.
            if (index > 0 && writeIndex < buffer.size) {
                buffer[writeIndex] = '\n'.code.toByte()
                writeIndex++
            }
            val remaining = buffer.size - writeIndex
            val count = minOf(encoded.size, remaining)
            encoded.copyInto(buffer, destinationOffset = writeIndex, endIndex = count)
            writeIndex += count
        }
        return buffer.copyOf(writeIndex)
    }

    internal fun isRussianFieldCandidate(original: String, repaired: String): Boolean {
        val originalMetrics = original.russianMetrics()
        val repairedMetrics = repaired.russianMetrics()
        // Evidence must drop and score must rise together, and any control character or U+FFFD in
        // the result rejects the field.
        return repairedMetrics.evidence < originalMetrics.evidence &&
            repairedMetrics.score > originalMetrics.score &&
            repaired.codePoints().noneMatch { it.isInvalid() }
    }

    /**
     * The result must be shorter in code points, contain some non-ASCII code point, and have only
     * Latin letters, with at least one of them.
     */
    internal fun isWesternEuropeanFieldCandidate(original: String, repaired: String): Boolean =
        repaired.codePointCount(0, repaired.length) < original.codePointCount(0, original.length) &&
            repaired.codePoints().anyMatch { it > ASCII_LIMIT } &&
            repaired.codePoints()
                .filter(Character::isLetter)
                .allMatch { it.isLatinLetter() } &&
            repaired.latinLetterCount() > 0 &&
            repaired.codePoints().noneMatch { it.isInvalid() }

    /**
     * The result is kept only if converting it back reproduces the original exactly, which rules
     * out lossy decodings.
     */
    private fun String.reversibleTranscode(source: Charset, target: Charset): String? {
        val repaired = transcode(source, target) ?: return null
        return repaired.takeIf { repaired.transcode(target, source) == this }
    }

    /**
     * REPORT turns malformed or unmappable bytes into CharacterCodingException, giving null
     * instead of inserting replacement characters.
     */
    private fun String.transcode(source: Charset, target: Charset): String? {
        val bytes = encode(source) ?: return null
        return try {
            target.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (error: CharacterCodingException) {
            null
        }
    }

    private fun String.encode(charset: Charset): ByteArray? =
        try {
            // REPORT makes an unmappable character yield null. The bytes are copied from the
            // encoder buffer's position to its limit.
            charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(this))
                .let { buffer ->
                    ByteArray(buffer.remaining())
                        .also(buffer::get)
                }
        } catch (error: CharacterCodingException) {
            null
        }

    /**
     * Each Cyrillic letter adds 4 to score. Latin-1 supplement characters and U+2000..U+20FF
     * punctuation each cost 5, flagged bigrams cost 10 and invalid code points cost 40, with
     * evidence weighting them 1, 1, 2 and 8. For example, 2 Latin-1 characters and 1 bigram give
     * evidence 4 and score -20.
     */
    private fun String.russianMetrics(): RussianMetrics {
        val code = codePoints().toArray()
        val cyrillic = code.count { it.script() == Character.UnicodeScript.CYRILLIC && Character.isLetter(it) }
        val letters = code.count(Character::isLetter)
        val latin1Caps = code.count { it in 0x00A0..0x00FF }
        val punctuation = code.count { it in 0x2000..0x20FF }
        // windowed(2) works on UTF-16 chars and drops the final partial window, so a trailing
        // U+0420 or U+0421 is not counted.
        val mojibakeBigrams = windowed(2).count { it[0] == '\u0420' || it[0] == '\u0421' }
        val invalid = code.count { it.isInvalid() }
        return RussianMetrics(
            cyrillicLetters = cyrillic,
            letters = letters,
            evidence = latin1Caps + punctuation + mojibakeBigrams * 2 + invalid * 8,
            score = cyrillic * 4 - latin1Caps * 5 - punctuation * 5 - mojibakeBigrams * 10 - invalid * 40,
        )
    }

    /**
     * Adds the four metrics field by field, so an empty list sums to all zeros.
     */
    private fun List<String>.sumRussianMetrics(): RussianMetrics =
        map { it.russianMetrics() }.fold(RussianMetrics(0, 0, 0, 0)) { sum, metrics ->
            RussianMetrics(
                cyrillicLetters = sum.cyrillicLetters + metrics.cyrillicLetters,
                letters = sum.letters + metrics.letters,
                evidence = sum.evidence + metrics.evidence,
                score = sum.score + metrics.score,
            )
        }

    private fun String.latinLetterCount(): Int =
        codePoints().filter(Character::isLetter).filter { it.isLatinLetter() }.count().toInt()

    private fun Int.isLatinLetter(): Boolean =
        Character.isLetter(this) && script() == Character.UnicodeScript.LATIN

    private fun Int.script(): Character.UnicodeScript =
        Character.UnicodeScript.of(this)

    /**
     * Line feed, carriage return and tab are allowed; every other control character and U+FFFD
     * counts as invalid.
     */
    private fun Int.isInvalid(): Boolean =
        this == UNICODE_REPLACEMENT_CODE_POINT ||
            (
                Character.getType(this) == Character.CONTROL.toInt() &&
                    this != 0x000A &&
                    this != 0x000D &&
                    this != 0x0009
                )

    private data class RussianMetrics(
        val cyrillicLetters: Int,
        val letters: Int,
        val evidence: Int,
        val score: Int,
    )

    /**
     * Both charsets are looked up once when the object initializes; Charset.forName throws if the
     * runtime lacks them.
     */
    private val windows1251: Charset = Charset.forName("windows-1251")
    private val windows1252: Charset = Charset.forName("windows-1252")

    /**
     * These thresholds apply only to the aggregate, track-level checks, not to the per-field
     * checks.
     */
    private const val MIN_CYRILLIC_LETTERS = 4
    private const val MIN_LATIN_LETTERS = 2
    private const val MIN_RUSSIAN_EVIDENCE_REDUCTION = 3
    private const val MIN_RUSSIAN_SCORE_IMPROVEMENT = 12
    private const val ASCII_LIMIT = 0x007F
    private const val UNICODE_REPLACEMENT_CHARACTER = '\uFFFD'
    private const val UNICODE_REPLACEMENT_CODE_POINT = '\uFFFD'.code
}
