/*
 * Tests settingsUiTransition, which maps a settings action to a PlayerSettingsCommand plus the
 * screen and status to show, against a real PlayerSettingsController. The run helper executes each
 * transition's command, so drafts build up across calls. snapshot() then shows where each edit
 * went: the main draft, the more-settings draft or the committed settings. The last test checks
 * that each UI enum entry maps by name to the settings-layer entry, and that open, save and cancel
 * get no transition.
 */
package link.roadio.riff.ui

import java.util.Locale
import link.roadio.riff.player.core.settings.PlayerColorScheme
import link.roadio.riff.player.core.settings.PlayerDiagonalChoice
import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget
import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerSettingsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsUiTransitionTest {
    /** Runs [action] as the controller's reduce does: its command on the settings, then its screen. */
    private fun PlayerSettingsController.run(action: PlayerUiAction): SettingsUiTransition =
        settingsUiTransition(action)!!.also { execute(it.command) }

    @Test
    fun closingMoreSettingsDropsItsEditsAndKeepsTheMainDraft() {
        val settings = PlayerSettingsController()
        // Open creates the draft that the later edits go into.
        settings.execute(PlayerSettingsCommand.Open)
        assertEquals(PlayerScreen.SETTINGS, settings.run(PlayerUiAction.SetDraftTheme(ColorScheme.NIGHT)).screen)
        val more = settings.run(PlayerUiAction.OpenMoreSettings)
        // Entering more settings asks the screen to reset its position.
        assertEquals(PlayerScreen.SETTINGS_MORE to true, more.screen to more.resetPosition)
        assertEquals(PlayerScreen.SETTINGS_MORE, settings.run(PlayerUiAction.SetDraftReplayGainMode(ReplayGainMode.I)).screen)

        // Closing more settings drops its replay-gain edit.
        val closed = settings.run(PlayerUiAction.CloseMoreSettings)
        assertEquals(PlayerScreen.SETTINGS to true, closed.screen to closed.resetPosition)
        val snapshot = settings.snapshot()
        assertNull(snapshot.moreDraft)
        assertEquals(PlayerColorScheme.NIGHT to PlayerReplayGainMode.F, snapshot.draft!!.colorScheme to snapshot.draft!!.replayGainMode)
        // Committed stays SYSTEM because nothing was saved.
        assertEquals(PlayerColorScheme.SYSTEM, snapshot.committed.colorScheme)
    }

    @Test
    fun measuredDensitiesStayInTheMoreDraftAndSaySo() {
        val locale = Locale.getDefault()
        // Locale.ROOT fixes the number format in the status text, and finally restores the
        // caller's locale.
        Locale.setDefault(Locale.ROOT)
        try {
            val settings = PlayerSettingsController()
            settings.execute(PlayerSettingsCommand.Open)
            settings.run(PlayerUiAction.OpenMoreSettings)
            // The X and Y densities differ, and the status rounds both to one decimal, so 226.96
            // shows as 227.0 while the draft keeps 226.96.
            val card = settings.run(PlayerUiAction.AcceptCalibration(227f, 226.96f))
            assertEquals(PlayerScreen.SETTINGS_MORE, card.screen)
            assertEquals("Calibration candidate 227.0 × 227.0 ppi · draft only", card.status)
            with(settings.snapshot().moreDraft!!) {
                assertEquals(Triple(PlayerDiagonalChoice.CARD, 227f, 226.96f), Triple(diagonal, calibrationPpiX, calibrationPpiY))
            }

            // A measured diagonal keeps one density only.
            assertEquals("Scale: 160 dpi · draft only", settings.run(PlayerUiAction.AcceptScreenDiagonal(160f)).status)
            with(settings.snapshot()) {
                // A measured diagonal replaces the card calibration: DIAGONAL, X 160 and Y null,
                // while committed stays AUTO.
                assertEquals(Triple(PlayerDiagonalChoice.DIAGONAL, 160f, null), moreDraft!!.let { Triple(it.diagonal, it.calibrationPpiX, it.calibrationPpiY) })
                assertEquals(PlayerDiagonalChoice.AUTO, committed.diagonal)
            }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun everyChoiceReachesTheSettingOfItsNameAndSavingIsNoPlainTransition() {
        // The !! makes an action without a transition fail here, before its cast.
        fun command(action: PlayerUiAction) = settingsUiTransition(action)!!.command
        // Each UI enum entry must reach the settings enum entry of the same name.
        ColorScheme.entries.forEach {
            assertEquals(it.name, (command(PlayerUiAction.SetDraftTheme(it)) as PlayerSettingsCommand.SetTheme).colorScheme.name)
        }
        DiagonalChoice.entries.forEach {
            assertEquals(it.name, (command(PlayerUiAction.SetDraftDiagonal(it)) as PlayerSettingsCommand.SetDiagonal).diagonal.name)
        }
        ReplayGainMode.entries.forEach {
            assertEquals(it.name, (command(PlayerUiAction.SetDraftReplayGainMode(it)) as PlayerSettingsCommand.SetReplayGainMode).mode.name)
        }
        ReplayGainTarget.entries.forEach {
            // Replay-gain targets must also agree on displayValue, not only on name.
            val target: PlayerReplayGainTarget = (command(PlayerUiAction.SetDraftReplayGainTarget(it)) as PlayerSettingsCommand.SetReplayGainTarget).target
            assertEquals(it.name to it.displayValue, target.name to target.displayValue)
        }
        DatabaseRebuild.entries.forEach {
            assertEquals(it.name, (command(PlayerUiAction.SetDraftRebuild(it)) as PlayerSettingsCommand.SetRebuild).rebuild.name)
        }
        // Saving persists and cancelling forgets the draft profile: the controller handles them itself.
        listOf(PlayerUiAction.OpenSettings, PlayerUiAction.SaveSettings, PlayerUiAction.SaveMoreSettings, PlayerUiAction.CancelSettings)
            .forEach { assertNull(settingsUiTransition(it)) }
    }
}
