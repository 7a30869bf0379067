/*
 * Holds the catalog vocabulary in two forms: a JSON string keyed by locale and role, and flat
 * Kotlin sets that pool every locale's list for each role. The sets let a caller test a lowercase
 * word against all five locales in one lookup. The JSON keeps which locale each word belongs to.
 * Neither form is built from the other in this code, so a word added or removed must be changed in
 * both.
 */
package link.roadio.riff.config

/**
 * Per-locale catalog vocabulary. [canonical] holds the same vocabulary and genre roles as JSON.
 */
object ProjectCatalogVocabulary {
    /**
     * The JSON lists the locales under languages, the same five as ProjectLanguages.genreLocales.
     * Under vocabulary.locales each locale has the same nine role keys. genreRoles maps three role
     * names to numeric genre ids, and those ids reappear in the three id sets at the end.
     */
    const val canonical: String =
        "{\"languages\":[\"en\",\"es\",\"de\",\"ru\",\"pt\"],\"vocabulary\":{\"genreRoles\":{\"electronic\":[9778,817138],\"live\":[56123235],\"spoken\":[106833,108676430,108680236]},\"locales\":{\"de\":{\"discWords\":[\"cd\",\"disc\",\"disk\",\"platte\"],\"genericArtists\":[\"verschiedene interpreten\",\"verschiedene künstler\",\"unbekannter interpret\",\"unbekannt\"],\"genericTitles\":[\"titel\",\"ohne titel\",\"unbekannt\",\"lied\",\"audio\",\"lektion\",\"kapitel\"],\"placeholderAlbumArtists\":[\"interpret\",\"künstler\",\"albuminterpret\"],\"placeholderAlbums\":[\"album\",\"unbekanntes album\",\"unbekannt\"],\"placeholderArtists\":[\"interpret\",\"künstler\"],\"protectedWords\":[\"teil\",\"band\",\"kapitel\",\"disk\",\"satz\",\"akt\"],\"setMarkers\":[\"dj set\",\"dj mix\"],\"versionWords\":[\"remix\",\"mischung\",\"bearbeitung\",\"version\",\"instrumental\",\"akustisch\",\"erweitert\"]},\"en\":{\"discWords\":[\"cd\",\"disc\",\"disk\"],\"genericArtists\":[\"various artists\",\"various\",\"va\",\"v.a.\",\"v.a\",\"<unknown>\",\"unknown\",\"unknown artist\"],\"genericTitles\":[\"track\",\"untitled\",\"unknown\",\"song\",\"audio\",\"lesson\",\"chapter\"],\"placeholderAlbumArtists\":[\"artist\",\"album artist\"],\"placeholderAlbums\":[\"album\",\"unknown album\",\"<unknown>\",\"unknown\"],\"placeholderArtists\":[\"artist\"],\"protectedWords\":[\"part\",\"pt\",\"volume\",\"vol\",\"chapter\",\"disc\",\"cd\",\"movement\",\"act\"],\"setMarkers\":[\"dj set\",\"dj mix\",\"continuous mix\",\"mixset\"],\"versionWords\":[\"remix\",\"remixes\",\"mix\",\"mixx\",\"edit\",\"version\",\"instrumental\",\"dub\",\"acoustic\",\"extended\"]},\"es\":{\"discWords\":[\"disco\"],\"genericArtists\":[\"varios artistas\",\"varios\",\"artistas varios\",\"artista desconocido\",\"desconocido\"],\"genericTitles\":[\"pista\",\"sin título\",\"desconocido\",\"canción\",\"audio\",\"lección\",\"capítulo\"],\"placeholderAlbumArtists\":[\"artista\",\"artista del álbum\"],\"placeholderAlbums\":[\"álbum\",\"álbum desconocido\",\"desconocido\"],\"placeholderArtists\":[\"artista\"],\"protectedWords\":[\"parte\",\"volumen\",\"capítulo\",\"disco\",\"movimiento\",\"acto\"],\"setMarkers\":[\"mezcla continua\",\"sesión dj\"],\"versionWords\":[\"remezcla\",\"remezclas\",\"mezcla\",\"edición\",\"versión\",\"instrumental\",\"acústico\",\"extendida\"]},\"pt\":{\"discWords\":[\"disco\"],\"genericArtists\":[\"vários artistas\",\"artistas vários\",\"artista desconhecido\",\"desconhecido\"],\"genericTitles\":[\"faixa\",\"sem título\",\"desconhecido\",\"canção\",\"áudio\",\"lição\",\"capítulo\"],\"placeholderAlbumArtists\":[\"artista\",\"artista do álbum\"],\"placeholderAlbums\":[\"álbum\",\"álbum desconhecido\",\"desconhecido\"],\"placeholderArtists\":[\"artista\"],\"protectedWords\":[\"parte\",\"volume\",\"capítulo\",\"disco\",\"movimento\",\"ato\"],\"setMarkers\":[\"mix contínuo\",\"mistura contínua\",\"set de dj\"],\"versionWords\":[\"remistura\",\"remix\",\"mistura\",\"edição\",\"versão\",\"instrumental\",\"acústica\",\"estendida\"]},\"ru\":{\"discWords\":[\"диск\"],\"genericArtists\":[\"разные исполнители\",\"неизвестный исполнитель\",\"неизвестно\"],\"genericTitles\":[\"трек\",\"без названия\",\"неизвестно\",\"песня\",\"аудио\",\"урок\",\"композиция\",\"глава\"],\"placeholderAlbumArtists\":[\"исполнитель\",\"исполнитель альбома\"],\"placeholderAlbums\":[\"альбом\",\"неизвестный альбом\",\"неизвестно\"],\"placeholderArtists\":[\"исполнитель\"],\"protectedWords\":[\"часть\",\"том\",\"глава\",\"диск\",\"акт\"],\"setMarkers\":[\"диджей сет\",\"диджей микс\",\"непрерывный микс\"],\"versionWords\":[\"ремикс\",\"микс\",\"версия\",\"инструментал\",\"акустическая\",\"расширенная\"]}}}}"

    /**
     * Each set below is the union of one role key over all locales in canonical, with shared words
     * stored once; for example artista appears in both es and pt placeholderArtists but only once
     * in the set. Matching is exact string equality and every entry is lowercase, so Various
     * Artists matches only after lowercasing.
     */
    val genericArtists = setOf(
        "<unknown>", "artista desconhecido", "artista desconocido", "artistas varios", "artistas vários",
        "desconhecido", "desconocido", "unbekannt", "unbekannter interpret", "unknown", "unknown artist",
        "v.a", "v.a.", "va", "varios", "varios artistas", "various", "various artists",
        "verschiedene interpreten", "verschiedene künstler", "vários artistas", "неизвестно",
        "неизвестный исполнитель", "разные исполнители",
    )
    /**
     * These are bare role labels, not generic names: artist is here but not in genericArtists,
     * while unknown artist is only in genericArtists.
     */
    val placeholderArtists = setOf(
        "artist", "artista", "interpret", "künstler", "исполнитель",
    )
    val placeholderAlbumArtists = setOf(
        "album artist", "albuminterpret", "artist", "artista", "artista del álbum", "artista do álbum",
        "interpret", "künstler", "исполнитель", "исполнитель альбома",
    )
    /**
     * Words such as unknown and desconocido sit in this set, in genericArtists and in
     * genericTitles at once, so one word can count as a placeholder in several fields.
     */
    val placeholderAlbums = setOf(
        "<unknown>", "album", "desconhecido", "desconocido", "unbekannt", "unbekanntes album",
        "unknown", "unknown album", "álbum", "álbum desconhecido", "álbum desconocido",
        "альбом", "неизвестно", "неизвестный альбом",
    )
    /**
     * chapter, kapitel, capítulo and глава are in both this set and protectedWords.
     */
    val genericTitles = setOf(
        "audio", "canción", "canção", "capítulo", "chapter", "desconhecido", "desconocido",
        "faixa", "kapitel", "lección", "lektion", "lesson", "lied", "lição", "ohne titel",
        "pista", "sem título", "sin título", "song", "titel", "track", "unbekannt", "unknown",
        "untitled", "áudio", "аудио", "без названия", "глава", "композиция", "неизвестно", "песня",
        "трек", "урок",
    )
    /**
     * Single words only: mix alone is here, while multi-word phrases such as dj mix are in
     * setMarkers.
     */
    val versionWords = setOf(
        "acoustic", "acústica", "acústico", "akustisch", "bearbeitung", "dub", "edición", "edit",
        "edição", "erweitert", "estendida", "extended", "extendida", "instrumental", "mezcla",
        "mischung", "mistura", "mix", "mixx", "remezcla", "remezclas", "remistura", "remix",
        "remixes", "version", "versión", "versão", "акустическая", "версия", "инструментал",
        "микс", "расширенная", "ремикс",
    )
    /**
     * Includes the short forms pt and vol next to part and volume; pt matches the Portuguese code
     * in languages, but the two are separate lists.
     */
    val protectedWords = setOf(
        "act", "acto", "akt", "ato", "band", "capítulo", "cd", "chapter", "disc", "disco",
        "disk", "kapitel", "movement", "movimento", "movimiento", "part", "parte", "pt", "satz",
        "teil", "vol", "volume", "volumen", "акт", "глава", "диск", "том", "часть",
    )
    val setMarkers = setOf(
        "continuous mix", "dj mix", "dj set", "mezcla continua", "mistura contínua", "mix contínuo",
        "mixset", "sesión dj", "set de dj", "диджей микс", "диджей сет", "непрерывный микс",
    )
    /**
     * Every disc word is also a protected word except platte, which only the German locale lists.
     */
    val discWords = setOf("cd", "disc", "disco", "disk", "platte", "диск")
    /**
     * Ids are Long although canonical writes them as plain JSON numbers; these three sets match
     * genreRoles spoken, live and electronic in turn.
     */
    val spokenGenreIds = setOf(106833L, 108676430L, 108680236L)
    val liveGenreIds = setOf(56123235L)
    val electronicGenreIds = setOf(9778L, 817138L)
}
