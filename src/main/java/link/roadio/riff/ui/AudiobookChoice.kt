/*
 * Lists the three audiobook choices: MUSIC, BOOK and AUTO.
 */
package link.roadio.riff.ui

enum class AudiobookChoice {
    MUSIC,
    BOOK,
    AUTO,
}
