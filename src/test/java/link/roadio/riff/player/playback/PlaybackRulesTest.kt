/*
 * Pure rule tests with no Android runtime. They cover how chapter markers steer next and previous,
 * how queue occurrence ids map to ordinals, when a playback checkpoint falls due, and how
 * ReplayGain values are chosen and shifted by the loudness target.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget
import link.roadio.riff.player.library.PlayerReplayGainValue
import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PlaybackRulesTest {
    @Test
    fun chapterMarkersSteerNextAndPrevious() {
        val marks = listOf(0L, 30_000L, 60_000L)
        assertEquals(30_000L, TocTransportPolicy.nextTarget(marks, 0))
        assertNull(TocTransportPolicy.nextTarget(marks, 60_000))
        // Past the threshold into a chapter restarts it; near its start goes to the one before.
        assertEquals(60_000L, TocTransportPolicy.previousTarget(marks, 65_000, 3_000))
        assertEquals(30_000L, TocTransportPolicy.previousTarget(marks, 61_000, 3_000))
        assertNull(TocTransportPolicy.previousTarget(marks, 1_000, 3_000))
        // Unordered or single markers are no table of contents.
        assertNull(TocTransportPolicy.nextTarget(listOf(5_000L, 1_000L), 0))
        // With a single marker the previous entry is 0; with several it is the last marker.
        assertEquals(0L, TocTransportPolicy.previousItemEntryTarget(listOf(9_000L)))
        assertEquals(60_000L, TocTransportPolicy.previousItemEntryTarget(marks))
    }

    @Test
    fun occurrenceIndexAndCheckpointCadence() {
        // Occurrence ids step by 7919 from -50, so the set includes a negative id and none equals
        // 3.
        val occurrences = (0 until 20).map { PlaybackQueueOccurrence(it * 7919L - 50, it, 19 - it, MediaId(it.toLong())) }
        val index = QueueOccurrenceIndex(occurrences)
        occurrences.forEach { assertEquals(it.ordinal, index.get(it.occurrenceId)) }
        assertNull(index.get(3))
        assertThrows(IllegalArgumentException::class.java) { QueueOccurrenceIndex(occurrences + occurrences[0]) }

        val cadence = CheckpointCadence(0)
        // While music plays, a checkpoint is due from 45_000 after the starting 0, for an
        // audiobook already at 15_000, and never while not playing.
        assertEquals(false, cadence.due(44_999, playing = true))
        assertEquals(true, cadence.due(45_000, playing = true))
        assertEquals(true, cadence.due(15_000, playing = true, audiobook = true))
        assertEquals(false, cadence.due(90_000, playing = false))
        // manipulated() makes the next check due even when not playing; submitted(1) then counts
        // from 1 again.
        cadence.manipulated()
        assertEquals(true, cadence.due(1, playing = false))
        cadence.submitted(1)
        assertEquals(false, cadence.due(2, playing = true))
    }

    @Test
    fun replayGainUsesOneAlbumGainOrEachTrackGain() {
        val (a, b, c) = listOf(MediaId(1), MediaId(2), MediaId(3))
        val gains = mapOf(
            a to PlayerReplayGainValue(-512, albumGainQ8 = -768),
            b to PlayerReplayGainValue(-256, albumGainQ8 = -768),
            c to PlayerReplayGainValue(100),
        )
        // a and b share album gain -768, so both get it and the repeated a adds no entry; beside
        // c, which has none, each keeps its track gain.
        assertEquals(mapOf(a to (-768).toShort(), b to (-768).toShort()), selectReplayGainQ8ByMediaId(listOf(a, b, a), gains))
        assertEquals(mapOf(a to (-512).toShort(), c to (100).toShort()), selectReplayGainQ8ByMediaId(listOf(a, c), gains))

        val streams = ReplayGainStreamGains()
        streams.replace(gains)
        streams.setQueue(listOf(a, c))
        streams.register(0, a)
        streams.register(1_000, c)
        streams.activate(1_000)
        // With the default target, c's 100 is lowered by 1_280; LUFS_16 raises it by 512 instead.
        assertEquals(100 - 1_280, streams.active().gainQ8)
        streams.setTarget(PlayerReplayGainTarget.LUFS_16)
        assertEquals(100 + 512, streams.active().gainQ8)
        // An unregistered stream is untagged: no gain rather than a guessed one.
        streams.activate(5)
        assertEquals(0, streams.active().gainQ8)
        streams.setTarget(PlayerReplayGainTarget.ZERO)
        streams.activate(0)
        // The ZERO target yields 0 even for the registered stream a.
        assertEquals(0, streams.active().gainQ8)
    }
}
