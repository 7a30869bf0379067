/*
 * Lists the five genre locales (the same as canonical's languages), the genre generation number,
 * and lowercase leading articles from English, German, Spanish and Portuguese only.
 */
package link.roadio.riff.config

/**
 * Genre locales, genre generation and leading articles used by the project.
 */
object ProjectLanguages {
    const val gnreGeneration = 6
    val genreLocales = setOf("en", "es", "de", "ru", "pt")
    val leadingArticles = setOf(
        "a", "an", "as", "das", "dem", "den", "der", "des", "die", "ein", "eine", "einem",
        "einen", "einer", "eines", "el", "la", "las", "lo", "los", "o", "os", "the",
        "um", "uma", "umas", "un", "una", "unas", "unos", "uns",
    )
}
