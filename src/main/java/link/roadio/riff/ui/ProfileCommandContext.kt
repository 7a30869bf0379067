/*
 * Records a store, profile and epoch so a command can later check it still matches them, comparing
 * the store by identity.
 */
package link.roadio.riff.ui

internal data class ProfileCommandContext<Store : Any>(
    val store: Store,
    val profileId: Int,
    val epoch: Long,
) {
    fun isCurrent(
        store: Store?,
        profileId: Int,
        epoch: Long,
    ): Boolean = this.store === store &&
        this.profileId == profileId &&
        this.epoch == epoch
}
