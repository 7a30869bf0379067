/*
 * Builds the user-facing title and message for folders that storage listing could not list or
 * whose contents could not be verified.
 */
package link.roadio.riff.player.library

data class SafListingNotice(
    val activeRootCount: Int,
    val activeFolderLabels: List<String>,
    val unverifiedRootCount: Int,
    val unverifiedFolderLabels: List<String>
) {
    /**
     * The title names a listing error whenever at least one active root failed, even if unverified
     * roots also exist.
     */
    val title: String
        get() = if (activeRootCount > 0) {
            "Android storage listing error"
        } else {
            "Media folders unavailable"
        }

    /**
     * Sentences are joined with spaces, e.g. two active roots and zero unverified give the listing
     * sentence, the restart hint and the skip sentence.
     */
    val message: String
        get() = buildList {
            if (activeRootCount > 0) {
                add(
                    "Android cannot list $activeRootCount media folder(s): " +
                        "${activeFolderLabels.joinToString(", ")}."
                )
                add("Restarting the device may restore access.")
            }
            if (unverifiedRootCount > 0) {
                add(
                    "The contents of $unverifiedRootCount folder(s) could not be verified: " +
                        "${unverifiedFolderLabels.joinToString(", ")}."
                )
            }
            // Added unconditionally, so the message is never empty even when both counts are zero.
            add("Riff will skip these folders and continue with the other folders.")
        }.joinToString(" ")
}
