/*
 * Builds one revision string describing how metadata is processed, joining fixed stage labels, a
 * hash of the bundled vocabulary and a revision taken from the level1 source-capability code. The
 * vocabulary hash is computed when the object is initialized, and the full string is assembled
 * lazily on the first read of current and then cached. Any edit to a label, to the vocabulary text
 * or to the source-capability revision yields a different string.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.riff.indexer.android.level1.sourceCapabilityRevision
import link.roadio.riff.storage.hash.nativeXxh3

/**
 * The fingerprint is taken over the UTF-8 bytes of the literal JSON, so a change in key order,
 * spacing or escaping changes the hash even when the vocabulary means the same thing. The JSON
 * holds a language list, genre role number arrays and per-locale word lists for en, es, de, ru and
 * pt. toULong reinterprets the signed result so the hex has no minus sign, and toString(16) adds
 * no leading zeros, so the fingerprint's length can vary.
 */
object AndroidCuetreeMetadataRevision {
    /**
     * First segment of current; editing this text alone changes the whole revision string.
     */
    private const val PROCESSING = "RIFF-METADATA-V11-MEDIA3-EXTRACTOR"

    // Unsigned hex XXH3 hash of the serialized metadata vocabulary.
    private val vocabularyFingerprint = nativeXxh3(
        "{\"languages\":[\"en\",\"es\",\"de\",\"ru\",\"pt\"],\"vocabulary\":{\"genreRoles\":{\"electronic\":[9778,817138],\"live\":[56123235],\"spoken\":[106833,108676430,108680236]},\"locales\":{\"de\":{\"discWords\":[\"cd\",\"disc\",\"disk\",\"platte\"],\"genericArtists\":[\"verschiedene interpreten\",\"verschiedene k\u00fcnstler\",\"unbekannter interpret\",\"unbekannt\"],\"genericTitles\":[\"titel\",\"ohne titel\",\"unbekannt\",\"lied\",\"audio\",\"lektion\",\"kapitel\"],\"placeholderAlbumArtists\":[\"interpret\",\"k\u00fcnstler\",\"albuminterpret\"],\"placeholderAlbums\":[\"album\",\"unbekanntes album\",\"unbekannt\"],\"placeholderArtists\":[\"interpret\",\"k\u00fcnstler\"],\"protectedWords\":[\"teil\",\"band\",\"kapitel\",\"disk\",\"satz\",\"akt\"],\"setMarkers\":[\"dj set\",\"dj mix\"],\"versionWords\":[\"remix\",\"mischung\",\"bearbeitung\",\"version\",\"instrumental\",\"akustisch\",\"erweitert\"]},\"en\":{\"discWords\":[\"cd\",\"disc\",\"disk\"],\"genericArtists\":[\"various artists\",\"various\",\"va\",\"v.a.\",\"v.a\",\"<unknown>\",\"unknown\",\"unknown artist\"],\"genericTitles\":[\"track\",\"untitled\",\"unknown\",\"song\",\"audio\",\"lesson\",\"chapter\"],\"placeholderAlbumArtists\":[\"artist\",\"album artist\"],\"placeholderAlbums\":[\"album\",\"unknown album\",\"<unknown>\",\"unknown\"],\"placeholderArtists\":[\"artist\"],\"protectedWords\":[\"part\",\"pt\",\"volume\",\"vol\",\"chapter\",\"disc\",\"cd\",\"movement\",\"act\"],\"setMarkers\":[\"dj set\",\"dj mix\",\"continuous mix\",\"mixset\"],\"versionWords\":[\"remix\",\"remixes\",\"mix\",\"mixx\",\"edit\",\"version\",\"instrumental\",\"dub\",\"acoustic\",\"extended\"]},\"es\":{\"discWords\":[\"disco\"],\"genericArtists\":[\"varios artistas\",\"varios\",\"artistas varios\",\"artista desconocido\",\"desconocido\"],\"genericTitles\":[\"pista\",\"sin t\u00edtulo\",\"desconocido\",\"canci\u00f3n\",\"audio\",\"lecci\u00f3n\",\"cap\u00edtulo\"],\"placeholderAlbumArtists\":[\"artista\",\"artista del \u00e1lbum\"],\"placeholderAlbums\":[\"\u00e1lbum\",\"\u00e1lbum desconocido\",\"desconocido\"],\"placeholderArtists\":[\"artista\"],\"protectedWords\":[\"parte\",\"volumen\",\"cap\u00edtulo\",\"disco\",\"movimiento\",\"acto\"],\"setMarkers\":[\"mezcla continua\",\"sesi\u00f3n dj\"],\"versionWords\":[\"remezcla\",\"remezclas\",\"mezcla\",\"edici\u00f3n\",\"versi\u00f3n\",\"instrumental\",\"ac\u00fastico\",\"extendida\"]},\"pt\":{\"discWords\":[\"disco\"],\"genericArtists\":[\"v\u00e1rios artistas\",\"artistas v\u00e1rios\",\"artista desconhecido\",\"desconhecido\"],\"genericTitles\":[\"faixa\",\"sem t\u00edtulo\",\"desconhecido\",\"can\u00e7\u00e3o\",\"\u00e1udio\",\"li\u00e7\u00e3o\",\"cap\u00edtulo\"],\"placeholderAlbumArtists\":[\"artista\",\"artista do \u00e1lbum\"],\"placeholderAlbums\":[\"\u00e1lbum\",\"\u00e1lbum desconhecido\",\"desconhecido\"],\"placeholderArtists\":[\"artista\"],\"protectedWords\":[\"parte\",\"volume\",\"cap\u00edtulo\",\"disco\",\"movimento\",\"ato\"],\"setMarkers\":[\"mix cont\u00ednuo\",\"mistura cont\u00ednua\",\"set de dj\"],\"versionWords\":[\"remistura\",\"remix\",\"mistura\",\"edi\u00e7\u00e3o\",\"vers\u00e3o\",\"instrumental\",\"ac\u00fastica\",\"estendida\"]},\"ru\":{\"discWords\":[\"\u0434\u0438\u0441\u043a\"],\"genericArtists\":[\"\u0440\u0430\u0437\u043d\u044b\u0435 \u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u0438\",\"\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\",\"\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\"],\"genericTitles\":[\"\u0442\u0440\u0435\u043a\",\"\u0431\u0435\u0437 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f\",\"\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\",\"\u043f\u0435\u0441\u043d\u044f\",\"\u0430\u0443\u0434\u0438\u043e\",\"\u0443\u0440\u043e\u043a\",\"\u043a\u043e\u043c\u043f\u043e\u0437\u0438\u0446\u0438\u044f\",\"\u0433\u043b\u0430\u0432\u0430\"],\"placeholderAlbumArtists\":[\"\u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\",\"\u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c \u0430\u043b\u044c\u0431\u043e\u043c\u0430\"],\"placeholderAlbums\":[\"\u0430\u043b\u044c\u0431\u043e\u043c\",\"\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0430\u043b\u044c\u0431\u043e\u043c\",\"\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\"],\"placeholderArtists\":[\"\u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\"],\"protectedWords\":[\"\u0447\u0430\u0441\u0442\u044c\",\"\u0442\u043e\u043c\",\"\u0433\u043b\u0430\u0432\u0430\",\"\u0434\u0438\u0441\u043a\",\"\u0430\u043a\u0442\"],\"setMarkers\":[\"\u0434\u0438\u0434\u0436\u0435\u0439 \u0441\u0435\u0442\",\"\u0434\u0438\u0434\u0436\u0435\u0439 \u043c\u0438\u043a\u0441\",\"\u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u044b\u0439 \u043c\u0438\u043a\u0441\"],\"versionWords\":[\"\u0440\u0435\u043c\u0438\u043a\u0441\",\"\u043c\u0438\u043a\u0441\",\"\u0432\u0435\u0440\u0441\u0438\u044f\",\"\u0438\u043d\u0441\u0442\u0440\u0443\u043c\u0435\u043d\u0442\u0430\u043b\",\"\u0430\u043a\u0443\u0441\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f\",\"\u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u043d\u0430\u044f\"]}}}}".encodeToByteArray(),
    ).toULong().toString(16)
    /**
     * Built on first access and cached for the life of the process, so sourceCapabilityRevision is
     * read only once. Segments are joined with slashes in a fixed order: PROCESSING,
     * GENRE-PROCESSING-V2, TAG-VALUE-LIST-V2, GNRE-6, VOC- plus the hex fingerprint, then
     * sourceCapabilityRevision. For a fingerprint of 1a2b, the string reads
     * RIFF-METADATA-V11-MEDIA3-EXTRACTOR/GENRE-PROCESSING-V2/TAG-VALUE-LIST-V2/GNRE-6/VOC-1a2b/
     * followed by that revision. Two strings match only if every segment does.
     */
    val current: String by lazy {
        "$PROCESSING/GENRE-PROCESSING-V2/TAG-VALUE-LIST-V2/GNRE-6" +
            "/VOC-$vocabularyFingerprint/$sourceCapabilityRevision"
    }
}
