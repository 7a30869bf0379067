/*
 * Fixed A–Z pad steps: a symbol group, digit pairs, keypad-style Latin letter groups and Cyrillic
 * letter groups of four, each carrying the label shown for it.
 */
package link.roadio.riff.ui

/** One fixed navigation step. */
enum class AzGroup(val label: String) {
    SYMBOL("#"),
    DIGIT_01("0−1"),
    DIGIT_23("2−3"),
    DIGIT_45("4−5"),
    DIGIT_67("6−7"),
    DIGIT_89("8−9"),
    LATIN_AC("ABC"),
    LATIN_DF("DEF"),
    LATIN_GI("GHI"),
    LATIN_JL("JKL"),
    LATIN_MO("MNO"),
    LATIN_PS("PQRS"),
    LATIN_TV("TUV"),
    LATIN_WZ("WXYZ"),
    CYRILLIC_AG("АБВГ"),
    CYRILLIC_DZ("ДЕЖЗ"),
    CYRILLIC_IL("ИЙКЛ"),
    CYRILLIC_MP("МНОП"),
    CYRILLIC_RU("РСТУ"),
    CYRILLIC_FCH("ФХЦЧ"),
    CYRILLIC_SHY("ШЩЪЫ"),
    CYRILLIC_SOFT_YA("ЬЭЮЯ"),
}
