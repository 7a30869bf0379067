/*
 * Rejects a GNRE buffer whose genre list has no entry keyed 106833, which the message names
 * audiobook.
 */
package link.roadio.riff.indexer.storage.gnre

import com.google.flatbuffers.kotlin.ReadWriteBuffer
import link.roadio.riff.indexer.fbs.GenreList

internal fun requireAudiobookGenre(buffer: ReadWriteBuffer) {
    val genres = GenreList.asRoot(buffer)
    requireNotNull(genres.genresByKey(106_833UL)) {
        "GNRE is missing audiobook Q106833"
    }
}
