/*
 * Holds one user-state write: kind, slot, sequence and optional payloads, all defaulting to zero
 * or null.
 */
package link.roadio.riff.userstate.model

data class UserStateWriteModel(
    val kind: Int = 0,
    val profileSlot: Int = 0,
    val sequence: Long = 0L,
    val profile: ProfileStateModel? = null,
    val installation: InstallationStateModel? = null,
    val start: MediaKeyModel? = null,
)
