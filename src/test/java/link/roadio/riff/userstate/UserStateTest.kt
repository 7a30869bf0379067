package link.roadio.riff.userstate

import java.io.File
import java.nio.file.Files
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.userstate.model.BookmarkModel
import link.roadio.riff.userstate.model.CheckpointModel
import link.roadio.riff.userstate.model.ClassificationOverrideModel
import link.roadio.riff.userstate.model.MediaKeyModel
import link.roadio.riff.userstate.model.ObjectKeyModel
import link.roadio.riff.userstate.model.ProfileSettingsModel
import link.roadio.riff.userstate.model.QueueItemModel
import link.roadio.riff.userstate.model.QueueRefModel
import link.roadio.riff.userstate.model.QueueRevisionModel
import link.roadio.riff.userstate.model.QueueStateModel
import link.roadio.riff.userstate.model.ReactionModel
import link.roadio.riff.userstate.model.UserStateCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class UserStateTest {
    private val ids = ContentIds()
    private val first = MediaKeyModel(11, 22, true)
    private val second = MediaKeyModel(33)
    private val revision = listOf(first, second).mapIndexed { ordinal, media ->
        QueueItemModel(ids.queueOccurrence(5, ordinal, media), media, "Part ${ordinal + 1}", 60_000_000)
    }.let { QueueRevisionModel(ids.queueRevision(it), it) }
    private val occurrences = revision.items.map { it.occurrenceId!! }
    private val bookId = ids.savedBookQueue(1, 9)

    private fun bookmark(ordinal: Int, positionUs: Long) =
        BookmarkModel(ids.bookmark(1, bookId, occurrences[ordinal], positionUs), occurrences[ordinal], positionUs, "Mark $positionUs")

    private val book = QueueStateModel(
        id = bookId, kind = 1, name = "Book", titleId = 9, definition = revision, execution = revision,
        checkpoint = CheckpointModel(revision.id, occurrences[1], 2_000_000),
        bookmarks = listOf(bookmark(0, 10_000_000), bookmark(1, 30_000_000)),
    )

    private fun coordinator(directory: File) = UserStateCoordinator(UserSnapshotStore(directory, 77), ids, { 0L })

    @Test
    fun userStateSurvivesReopeningAndDamageIsRefused() {
        val directory = Files.createTempDirectory("user-state").toFile()
        val state = coordinator(directory)
        val empty = state.profile(1)
        state.openWriter(3)
        state.changeProfile(3, 1, 1) {
            copy(
                settings = ProfileSettingsModel(theme = 2, audiobookSpeedTenths = 12, aiQueueSize = 50, aiPteBands = 5, aiArousal = 0.25, aiValence = -0.5),
                reactions = listOf(ReactionModel(ObjectKeyModel(0, mediaId = first), 1), ReactionModel(ObjectKeyModel(2, 40), 2, true)),
                classifications = listOf(ClassificationOverrideModel(ObjectKeyModel(1, 41), 1)),
                savedQueues = listOf(book),
                lastQueue = QueueRefModel(bookId),
            )
        }
        state.start(3, 2, 1, first) {
            copy(dynamicQueue = QueueStateModel(definition = revision, execution = revision,
                checkpoint = CheckpointModel(revision.id, occurrences[0], 5_000_000, playRequested = true, attemptId = 8, historyRecorded = true)))
        }
        state.changeInstallation(3, 3) { copy(activeProfileSlot = 2, diagonalMode = 1, calibrationPpiX = 160f, replayGainTarget = 18) }
        state.flush()

        val reopened = coordinator(directory)
        val profile = reopened.profile(1)
        assertEquals(state.profile(1), profile)
        assertEquals(listOf("Mark 10000000", "Mark 30000000"), profile.savedQueues.single().bookmarks.map { it.label })
        assertEquals(true, profile.reactions[1].banned)
        assertEquals(-0.5, profile.settings.aiValence, 0.0)
        assertEquals(listOf(22L), reopened.history(1).entries.map { it.mediaLo })
        assertEquals(160f, reopened.installation().calibrationPpiX)

        val store = UserSnapshotStore(directory, 77)
        val profileId = store.read()!!.manifest.files.single { it.kind == 1 && it.profileSlot == 1 }.objectId!!
        val damaged = File(directory, "objects/${contentHex(profileId)}.fb")
        damaged.writeBytes(damaged.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        assertEquals(empty.savedQueues, coordinator(directory).profile(1).savedQueues)
        File(directory, "PREVIOUS").writeBytes(ByteArray(16))
        assertThrows(IllegalStateException::class.java) { store.read() }
    }

    @Test
    fun changesFromOtherWritersReplaysAndCrowdedBookmarksAreRefused() {
        val state = coordinator(Files.createTempDirectory("user-state").toFile())
        state.openWriter(3)
        assertThrows(IllegalArgumentException::class.java) { state.changeProfile(4, 1, 1) { this } }
        assertEquals(UserStateCoordinator.Result.ACCEPTED, state.changeProfile(3, 1, 1) { copy(savedQueues = listOf(book)) })
        assertEquals(UserStateCoordinator.Result.ACCEPTED, state.changeProfile(3, 1, 1) { copy(savedQueues = emptyList()) })
        state.flush()
        assertEquals(UserStateCoordinator.Result.SAVED, state.changeProfile(3, 1, 1) { copy(savedQueues = emptyList()) })
        assertEquals(listOf(bookId), state.profile(1).savedQueues.map { it.id })
        val crowded = book.copy(bookmarks = book.bookmarks + bookmark(0, 20_000_000))
        assertThrows(IllegalArgumentException::class.java) { state.changeProfile(3, 2, 1) { copy(savedQueues = listOf(crowded)) } }
        val recorded = QueueStateModel(definition = revision, execution = revision,
            checkpoint = CheckpointModel(revision.id, occurrences[0], attemptId = 1, historyRecorded = true))
        assertThrows(IllegalArgumentException::class.java) { state.changeProfile(3, 2, 1) { copy(dynamicQueue = recorded) } }
        assertThrows(IllegalArgumentException::class.java) { state.start(3, 2, 1, second) { copy(dynamicQueue = recorded) } }
    }

    @Test
    fun decodingRefusesForeignAndBrokenBuffers() {
        val profile = UserStateCodec.encode(coordinator(Files.createTempDirectory("user-state").toFile()).profile(2))
        assertEquals(2, UserStateCodec.decodeProfileState(profile).header.profileSlot)
        val history = UserStateCodec.encode(coordinator(Files.createTempDirectory("user-state").toFile()).history(2))
        assertThrows(IllegalArgumentException::class.java) { UserStateCodec.decodeProfileState(history) }
        assertThrows(IllegalArgumentException::class.java) { UserStateCodec.decodeProfileState(profile.copyOf(profile.size - 8)) }
        assertThrows(IllegalArgumentException::class.java) { UserStateCodec.decodeProfileState(profile.copyOf().also { it[0] = 0x7f }) }
    }
}
