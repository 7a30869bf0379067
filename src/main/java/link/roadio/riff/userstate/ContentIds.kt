/*
 * Derives stable 64-bit identifiers by serializing values into a byte stream and hashing it with
 * the injected function. Every id starts with the same version prefix and a length-prefixed domain
 * name, so equal field values under different domains, such as saved book and music queues,
 * produce different inputs. Callers must write fields in a fixed order, since the bytes follow
 * call order.
 */
package link.roadio.riff.userstate

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.userstate.model.MediaKeyModel
import link.roadio.riff.userstate.model.QueueItemModel

/**
 * Content-addressed queue and bookmark identifiers, hashed over a
 * domain-tagged canonical encoding of their values.
 */
class ContentIds(
    private val hash: (ByteArray) -> Long = ::nativeXxh3,
) {
    fun queueRevision(items: List<QueueItemModel>): Long =
        id("queue-revision") {
            int(items.size)
            items.forEach { item ->
                nullable(item.occurrenceId)
                media(item.mediaId)
            }
        }

    /** Queue-occurrence key over the entry creation, its ordinal and its media key. */
    fun queueOccurrence(
        creation: Long,
        ordinal: Int,
        value: MediaKeyModel,
    ): Long =
        id("queue-occurrence") {
            long(creation)
            int(ordinal)
            media(value)
        }

    fun savedBookQueue(
        profileSlot: Int,
        titleId: Long,
    ) = id("saved-book-queue") {
        int(profileSlot)
        long(titleId)
    }

    fun savedMusicQueue(
        profileSlot: Int,
        creationId: Long,
    ) = id("saved-music-queue") {
        int(profileSlot)
        long(creationId)
    }

    fun bookmark(
        profileSlot: Int,
        queueId: Long,
        occurrenceId: Long,
        positionUs: Long,
    ) = id("bookmark") {
        int(profileSlot)
        long(queueId)
        long(occurrenceId)
        long(positionUs)
    }

    fun id(
        domain: String,
        content: Input.() -> Unit,
    ): Long {
        val input = Input()
        // The version prefix is written raw, without a length, and is identical for every id.
        input.raw("riff-id-v1".toByteArray(Charsets.UTF_8))
        input.text(domain)
        content(input)
        return hash(input.bytes())
    }

    class Input {
        private val output = ByteArrayOutputStream()

        /**
         * Writes a fixed little-endian width whatever the platform byte order: int 1 is written as
         * 01 00 00 00.
         */
        fun int(value: Int) = raw(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())

        fun long(value: Long) = raw(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array())

        fun bool(value: Boolean) = output.write(if (value) 1 else 0)

        fun text(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // The length prefix keeps "ab" followed by "c" distinct from "a" followed by "bc".
            int(bytes.size)
            raw(bytes)
        }

        fun nullable(value: Long?) {
            // A presence byte comes before the value, so null (00) never collides with 0L (01
            // followed by eight zero bytes).
            bool(value != null)
            value?.let(::long)
        }

        fun media(value: MediaKeyModel) {
            long(value.hi)
            bool(value.loPresent)
            // An absent lo writes no bytes, so its stored value has no effect on the id.
            if (value.loPresent) long(value.lo)
        }

        fun raw(value: ByteArray) = output.write(value)

        fun bytes(): ByteArray = output.toByteArray()
    }
}
