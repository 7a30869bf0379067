/*
 * Wraps a controller as a function that hands each library model to activateLibraryModel.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.library.PlayerLibraryModel

private class ActivateLibraryModelRef(
    private val controller: RiffPlayerUiController
) : (PlayerLibraryModel) -> Unit {
    override fun invoke(model: PlayerLibraryModel) =
        controller.activateLibraryModel(model)
}
