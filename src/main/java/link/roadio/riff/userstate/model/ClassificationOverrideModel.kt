/*
 * Immutable record pairing an ObjectKeyModel target with an integer kind, with defaults for both.
 */
package link.roadio.riff.userstate.model

data class ClassificationOverrideModel(
    val target: ObjectKeyModel = ObjectKeyModel(),
    val kind: Int = 0
)
