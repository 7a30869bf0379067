package link.roadio.riff.ui

/** Where data is stored. */
enum class DataLocation { HU, SD }
