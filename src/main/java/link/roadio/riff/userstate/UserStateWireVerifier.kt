/*
 * Checks, without building objects, that a buffer holds a well-formed FlatBuffers tree for a named
 * root type in UserStateWireTypes. verify follows the first offset to the root table, and value
 * then walks the schema recursively, with field choosing between inline data and an offset to
 * follow. Every read passes through span, which bounds-checks it and raises used, so the result is
 * the furthest byte any check touched; any violation throws.
 */
package link.roadio.riff.userstate

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharacterCodingException

object UserStateWireVerifier {
    fun verify(bytes: ByteArray, root: String): Int = verify(ByteBuffer.wrap(bytes), root)

    fun verify(bytes: ByteBuffer, root: String): Int {
        val reader = Reader(bytes.slice().asReadOnlyBuffer())
        require(reader.buffer.limit() in 8..67_108_864)
        // The first 8 bytes count as consumed, so the result is never below 8.
        reader.used = 8
        reader.value(root, reader.relative(0))
        return reader.used
    }

    private class Reader(bytes: ByteBuffer) {
        val buffer: ByteBuffer = bytes.order(ByteOrder.LITTLE_ENDIAN)
        var used = 0
        /**
         * Allows four value visits per buffer byte, so offsets that revisit already checked data
         * cannot make traversal unbounded; a 1,000-byte buffer allows 4,000 visits.
         */
        private var budget = buffer.limit() * 4L

        fun span(start: Long, size: Long): Int {
            // Comparing start with limit minus size in Long avoids overflow when size is a large
            // count times a width.
            if (start < 0 || size < 0 || start > buffer.limit() - size) {
                throw IllegalArgumentException("Invalid FlatBuffers extent")
            }
            used = maxOf(used, (start + size).toInt())
            return start.toInt()
        }
        fun short(position: Int): Int = buffer.getShort(span(position.toLong(), 2)).toInt() and 0xffff
        fun int(position: Int): Int = buffer.getInt(span(position.toLong(), 4))
        /**
         * Offsets are unsigned, nonzero and counted from position: 20 read at position 100 yields
         * 120, which needs 4 readable bytes.
         */
        fun relative(position: Int): Int =
            span(position + (int(position).toLong() and 0xffff_ffffL).also { require(it > 0) }, 4)

        /**
         * Width inline in the parent: strings, vectors and tables are 4-byte offsets, and structs
         * take their fixed size, such as 32 for FileHeader.
         */
        fun width(type: String): Int = when {
            type == "bool" || type == "ubyte" || type.startsWith("enum:") -> 1
            type == "uint" || type == "float" || type == "string" || type.startsWith("[") -> 4
            type in setOf("long", "ulong", "double") -> 8
            else -> UserStateWireTypes.shapes.getValue(type).size.takeIf { it > 0 } ?: 4
        }

        fun value(type: String, position: Int, maxItems: Int = 1_000_000) {
            budget -= 1
            if (budget < 0) throw IllegalArgumentException("FlatBuffers traversal budget exceeded")
            when {
                type == "string" -> {
                    val length = int(position)
                    require(length >= 0)
                    // The span includes the terminator byte, which must be zero.
                    val start = span(position + 4L, length + 1L)
                    val end = start + length
                    require(buffer.get(end).toInt() == 0)
                    try {
                        Charsets.UTF_8.newDecoder().decode(buffer.duplicate().apply { this.position(start); this.limit(end) })
                    } catch (exc: CharacterCodingException) {
                        throw IllegalArgumentException("Invalid FlatBuffers UTF-8", exc)
                    }
                }
                type.startsWith("[") -> {
                    val element = type.substring(1, type.length - 1)
                    val count = int(position)
                    // The count must fit the field's cap and the remaining budget; elements then
                    // sit every width bytes, so three HistoryEntry items start at data, data+32
                    // and data+64.
                    require(count in 0..maxItems && count <= budget)
                    val width = width(element)
                    val data = span(position + 4L, count.toLong() * width)
                    repeat(count) { field(element, data + it * width) }
                }
                type == "bool" -> {
                    span(position.toLong(), 1)
                    require(buffer.get(position).toInt() in 0..1)
                }
                type.startsWith("enum:") -> {
                    span(position.toLong(), 1)
                    val allowed = type.substringAfter(':').split(',').map(String::toInt)
                    require(buffer.get(position).toInt() and 0xff in allowed)
                }
                type in setOf("long", "ulong", "double", "float", "uint", "ubyte") ->
                    span(position.toLong(), width(type).toLong())
                else -> {
                    val shape = UserStateWireTypes.shapes.getValue(type)
                    if (shape.size > 0) {
                        span(position.toLong(), shape.size.toLong())
                        shape.fields.forEach { field ->
                            value(field.type, position + field.index)
                        }
                        return
                    }
                    // A table begins with a signed offset back to its vtable: a table at 200
                    // holding 12 has its vtable at 188, whose first two shorts give the vtable and
                    // object sizes.
                    val base = span(position.toLong() - int(position).toLong(), 4)
                    val vtable = short(base)
                    val objectSize = short(base + 2)
                    require(vtable >= 4 && vtable % 2 == 0 && objectSize >= 4)
                    span(base.toLong(), vtable.toLong())
                    span(position.toLong(), objectSize.toLong())
                    shape.fields.forEach { field ->
                        val index = 4 + field.index * 2
                        // Field n's slot is at 4 + 2n; a slot past the vtable's end, or a zero
                        // stored there, means the field is absent.
                        val offset = if (index < vtable) short(base + index) else 0
                        if (offset == 0) {
                            require(!field.required) { "Missing required FlatBuffers field" }
                            return@forEach
                        }
                        require(offset >= 4 && offset.toLong() + width(field.type) <= objectSize)
                        // The UserStateWrite vector allows at most 4 items and the
                        // ListeningHistory entries at most 382.
                        val limit = when {
                            type == "UserStateCommand" && field.index == 3 -> 4
                            type == "ListeningHistory" && field.index == 1 -> UserStateValidation.CAPACITY
                            else -> 1_000_000
                        }
                        this.field(field.type, position + offset, limit)
                    }
                }
            }
        }

        private fun field(type: String, position: Int, maxItems: Int = 1_000_000) {
            // Strings, vectors and tables are reached through an offset stored at position;
            // scalars and structs are checked in place.
            value(type, if (type == "string" || type.startsWith("[") || UserStateWireTypes.shapes[type]?.size == 0)
                relative(position) else position, maxItems)
        }
    }
}
