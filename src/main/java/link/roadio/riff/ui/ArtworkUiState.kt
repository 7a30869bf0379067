package link.roadio.riff.ui

import android.graphics.Bitmap

/**
 * Cover state for the track identified by [sourceBindingId].
 */
data class ArtworkUiState(
    val sourceBindingId: Long? = null,
    val bitmap: Bitmap? = null,
    val origin: ArtworkOrigin = ArtworkOrigin.DEFAULT,
)
