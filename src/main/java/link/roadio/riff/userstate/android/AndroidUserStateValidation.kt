/*
 * Validates queue names and the saved queues of a profile. A name must be trimmed, non-blank and
 * at most 120 grapheme clusters long. Its canonical form is the NFKC-normalized name with case
 * folding applied, and this form is what duplicate checks compare.
 */
package link.roadio.riff.userstate.android

import android.icu.lang.UCharacter
import android.icu.text.BreakIterator
import android.icu.text.Normalizer2
import link.roadio.riff.userstate.model.ProfileStateModel
import java.util.Locale

object AndroidUserStateValidation {
    fun canonicalName(name: String): String {
        require(name.isNotBlank() && name == name.trim())
        val graphemes = BreakIterator.getCharacterInstance(Locale.ROOT)
        graphemes.setText(name)
        var count = 0
        // Counts user-perceived characters rather than UTF-16 units, and throws as soon as the
        // 121st cluster is reached.
        while (graphemes.next() != BreakIterator.DONE) {
            count += 1
            require(count <= 120) { "Queue name exceeds 120 grapheme clusters" }
        }
        val normalized = Normalizer2.getNFKCInstance().normalize(name)
        // Folding after NFKC makes case and compatibility variants equal, so "Rock" and "ROCK"
        // produce the same result.
        return UCharacter.foldCase(normalized, true)
    }

    fun profile(profile: ProfileStateModel) {
        // Kind 0 names must be unique after canonicalization; kind 1 names only need to be valid.
        profile.savedQueues
            .filter { it.kind == 0 }
            .map { canonicalName(checkNotNull(it.name)) }
            .let { names -> require(names.toSet().size == names.size) { "Duplicate Music playlist name" } }
        profile.savedQueues
            .filter { it.kind == 1 }
            .forEach { canonicalName(checkNotNull(it.name)) }
    }
}
