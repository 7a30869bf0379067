/*
 * Pins each file format's semantic and FlatBuffer schema versions as compile-time constants, plus
 * the database tag string for Mdrg.
 */
package link.roadio.riff.config

/**
 * Semantic and FlatBuffer schema versions of the project's file formats.
 */
object ProjectFileVersions {
    object Mdrg {
        const val semantic = 6
        const val flatBufferSchema = 4
        const val database = "MDRG-DB-V6"
    }

    object Gnre {
        const val semantic = 1
        const val flatBufferSchema = 1
    }
}
