/*
 * Tests PlayerSettingsController as a small state machine: Open starts a main draft, OpenMore a
 * second More draft, Set commands edit the drafts, SaveMore and Save move them into committed
 * settings, and Cancel drops them. A command out of order throws PlayerSettingsCommandException
 * with a code and leaves the snapshot as it was. The access policy comes from a function the
 * controller calls after Open, so a restriction can arrive while a screen is already open.
 */
package link.roadio.riff.player.core

import link.roadio.riff.player.core.settings.ApplicationMode
import link.roadio.riff.player.core.settings.MotionRestriction
import link.roadio.riff.player.core.settings.PlayerColorScheme
import link.roadio.riff.player.core.settings.PlayerDataLocation
import link.roadio.riff.player.core.settings.PlayerDatabaseRebuild
import link.roadio.riff.player.core.settings.PlayerDiagonalChoice
import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerSettingsCommandException
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.core.settings.RestrictionSource
import link.roadio.riff.player.core.settings.SettingsAccessPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerSettingsTest {
    /**
     * Compares snapshots before and after the refused command, so any partial change fails the
     * test, and returns the exception's code for the caller to check.
     */
    private fun PlayerSettingsController.refused(command: PlayerSettingsCommand): String {
        val before = snapshot()
        val error = assertThrows(PlayerSettingsCommandException::class.java) { execute(command) }
        assertEquals(before, snapshot())
        return error.code
    }

    @Test
    fun commandsApplyToDraftsAndSaveIntoCommittedSettings() {
        val controller = PlayerSettingsController()
        controller.execute(PlayerSettingsCommand.Open)
        controller.execute(PlayerSettingsCommand.SetTheme(PlayerColorScheme.NIGHT))
        controller.execute(PlayerSettingsCommand.OpenMore)
        controller.execute(PlayerSettingsCommand.SetReplayGainMode(PlayerReplayGainMode.I))
        // The theme sits in the main draft and the replay gain in the More draft; committed
        // settings stay at their defaults until SaveMore and then Save.
        assertEquals(PlayerColorScheme.SYSTEM, controller.snapshot().committed.colorScheme)
        controller.execute(PlayerSettingsCommand.SaveMore)
        val saved = controller.execute(PlayerSettingsCommand.Save)
        assertEquals(PlayerColorScheme.NIGHT, saved.committed.colorScheme)
        assertEquals(PlayerReplayGainMode.I, saved.committed.replayGainMode)
        assertNull(saved.draft)
        // After Save the screen is closed, so further edits are refused as not open.
        assertEquals("SETTINGS_NOT_OPEN", controller.refused(PlayerSettingsCommand.SetLongPress(true)))
    }

    @Test
    fun refusedCommandsLeaveSettingsUnchanged() {
        val controller = PlayerSettingsController()
        assertEquals("SETTINGS_NOT_OPEN", controller.refused(PlayerSettingsCommand.Save))
        assertEquals("SETTINGS_NOT_OPEN", controller.refused(PlayerSettingsCommand.OpenMore))
        controller.execute(PlayerSettingsCommand.Open)
        assertEquals("SETTINGS_ALREADY_OPEN", controller.refused(PlayerSettingsCommand.Open))
        // Rebuild choices belong to the More screen, which is not open yet.
        assertEquals("MORE_SETTINGS_NOT_OPEN", controller.refused(PlayerSettingsCommand.SetRebuild(PlayerDatabaseRebuild.AU)))
        controller.execute(PlayerSettingsCommand.OpenMore)
        assertEquals("MORE_SETTINGS_ALREADY_OPEN", controller.refused(PlayerSettingsCommand.OpenMore))
        // A diagonal or card choice needs a measured density; only AUTO is accepted directly.
        assertThrows(IllegalArgumentException::class.java) {
            controller.execute(PlayerSettingsCommand.SetDiagonal(PlayerDiagonalChoice.CARD))
        }
        controller.execute(PlayerSettingsCommand.SetRebuild(PlayerDatabaseRebuild.AU))
        controller.execute(PlayerSettingsCommand.SetRebuild(PlayerDatabaseRebuild.IA))
        // The choices toggle: AU, then IA, then AU again leaves only IA.
        assertEquals(setOf(PlayerDatabaseRebuild.IA), controller.execute(PlayerSettingsCommand.SetRebuild(PlayerDatabaseRebuild.AU)).pendingRebuild)
        // Cancelling the main screen drops the More draft and its rebuild choices.
        val cancelled = controller.execute(PlayerSettingsCommand.Cancel)
        assertNull(cancelled.moreDraft)
        assertTrue(cancelled.pendingRebuild.isEmpty())
    }

    @Test
    fun restrictedAccessAllowsOnlyLeavingAndMovingData() {
        var policy = SettingsAccessPolicy.PHONE
        val controller = PlayerSettingsController(PlayerSettings(), { policy })
        controller.execute(PlayerSettingsCommand.Open)
        // The policy is read through the lambda, so switching it after Open restricts the already
        // open screen; edits are refused with SETTINGS_UNAVAILABLE.
        policy = SettingsAccessPolicy(ApplicationMode.AUTOMOTIVE, MotionRestriction.RESTRICTED, RestrictionSource.UNAVAILABLE)
        assertEquals("SETTINGS_UNAVAILABLE", controller.refused(PlayerSettingsCommand.SetAutoSearch(false)))
        // Moving the data location is still accepted and writes both the committed settings and
        // the open draft.
        val moved = controller.execute(PlayerSettingsCommand.RebaseDataLocation(PlayerDataLocation.SD))
        assertEquals(PlayerDataLocation.SD, moved.committed.dataLocation)
        assertEquals(PlayerDataLocation.SD, moved.draft?.dataLocation)
        // Leaving also works under restriction, clearing the draft.
        assertNull(controller.execute(PlayerSettingsCommand.Cancel).draft)
    }

    @Test
    fun persistedMoreSaveKeepsMainDraftEdits() {
        val controller = PlayerSettingsController()
        controller.execute(PlayerSettingsCommand.Open)
        controller.execute(PlayerSettingsCommand.SetLongPress(true))
        controller.execute(PlayerSettingsCommand.OpenMore)
        // With more = true the persisted settings replace the committed ones whole, including
        // longPress false, while the main draft keeps its unsaved true and the More draft closes.
        val saved = controller.completePersistedSave(PlayerSettings(replayGainMode = PlayerReplayGainMode.N, longPressStartsPlayback = false), more = true)
        assertEquals(PlayerReplayGainMode.N, saved.committed.replayGainMode)
        assertEquals(false, saved.committed.longPressStartsPlayback)
        assertEquals(true, saved.draft?.longPressStartsPlayback)
        assertNull(saved.moreDraft)
    }
}
