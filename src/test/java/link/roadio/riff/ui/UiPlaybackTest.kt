/*
 * Plays a track from an album made a book and checks that each playback control reaches the media
 * session as another app sees it: pause, next, previous, seek, shuffle, repeat, audiobook speed
 * and bookmark. After each click the test waits on both the session controller and the UI state,
 * since the two update apart. The speed and the bookmark are also read back from the player's
 * process store.
 */
package link.roadio.riff.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.media3.common.Player
import link.roadio.riff.indexer.android.DeviceAudioTrack
import link.roadio.riff.indexer.android.ProcDupParcelFileDescriptor
import link.roadio.riff.indexer.android.SignalQueryContentResolver
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.storage.DirectoryOpeningLinux
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UiApp.SCREEN, shadows = [DirectoryOpeningLinux::class, SignalQueryContentResolver::class, ProcDupParcelFileDescriptor::class, DeviceAudioTrack::class])
class UiPlaybackTest {
    private val ui = UiApp()

    @After
    fun close() = ui.close()

    @Test
    fun playbackScreenDrivesThePlayer() {
        ui.launch()
        val player = ui.session
        // Gold, made a book, plays from Titles with the book controls.
        ComposeScreen.click("Albums")
        ComposeScreen.click("Actions for Gold")
        ComposeScreen.click("Audiobook book")
        ComposeScreen.click("Back to Albums")
        ComposeScreen.shows(PlayerScreen.HIERARCHY)
        ComposeScreen.click("Main menu")
        ComposeScreen.click("Books")
        ComposeScreen.click("Titles")
        ComposeScreen.click("Gold")
        ComposeScreen.click("Waterloo")
        ComposeScreen.until(stepMs = 5) { player.isPlaying && ui.state.screen == PlayerScreen.PLAYBACK && ui.state.nowPlaying.title == "Waterloo" }

        ComposeScreen.click("Pause")
        ComposeScreen.until(stepMs = 5) { !player.playWhenReady && "Play" in ComposeScreen.texts() }
        ComposeScreen.click("Next")
        ComposeScreen.until { player.mediaMetadata.title == "Mamma Mia" && ui.state.nowPlaying.title == "Mamma Mia" }
        ComposeScreen.click("Previous")
        ComposeScreen.until { player.mediaMetadata.title == "Waterloo" }
        // The slider's SetProgress action takes a fraction, so 0.5 is a seek to the middle of the
        // track; the wait below expects the session at 500 ms.
        ComposeScreen.node("Playback position").config[SemanticsActions.SetProgress].action!!(0.5f)
        ComposeScreen.until { player.currentPosition == 500L }
        ComposeScreen.click("Shuffle off")
        ComposeScreen.click("Repeat off")
        // One click each turns shuffle on and sets repeat to all, and the session and the
        // now-playing state must both agree.
        ComposeScreen.until { player.shuffleModeEnabled && player.repeatMode == Player.REPEAT_MODE_ALL && ui.state.nowPlaying.shuffle && ui.state.nowPlaying.repeat }

        // The profile's audiobook speed is stored and the player plays at it.
        ComposeScreen.click("Audiobook speed 1.0x")
        // One click steps the speed from 1.0x to 1.1x, and the control's description then names
        // the next step, 1.2x.
        ComposeScreen.until { player.playbackParameters.speed == 1.1f && "Audiobook speed 1.1x; change to 1.2x" in ComposeScreen.texts() }
        assertEquals(AudiobookSpeed.ELEVEN_TENTHS, PlayerProcessStore.current()!!.loadAudiobookSpeed())

        // A bookmark at the position saves the title as a collection holding the mark.
        ComposeScreen.click("Bookmark current position")
        ComposeScreen.until { ui.state.status == "Bookmark saved" }
        val book = PlayerProcessStore.current()!!.listPlaylists().single { it.marks.isNotEmpty() }
        // The mark is stored in microseconds, so the 500 ms seek above becomes 500_000.
        assertEquals(listOf(500_000L), book.marks.map { it.positionUs })
    }
}
