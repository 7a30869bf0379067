/*
 * Reads and builds the profile settings table of ten scalar fields. Each getter finds its field
 * through the vtable and returns a fixed default when the field is absent. Each add function
 * passes that same default to the builder, so a value equal to the default can be left out of the
 * buffer and still read back unchanged. Build with createProfileSettings, or call
 * startProfileSettings, then the add calls, then endProfileSettings in that order.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

/**
 * Settings stored for a profile. Missing fields read as their defaults.
 */
class ProfileSettings : Table() {

    fun init(i: Int, buffer: ReadWriteBuffer): ProfileSettings {
        bb = buffer
        if (bb != emptyBuffer) {
            bufferPos = i
            // The table begins with a signed 32-bit distance back to its vtable, and the first
            // short of the vtable gives its size, which bounds the slots that offset can read.
            vtableStart = bufferPos - bb.getInt(bufferPos)
            vtableSize = bb.getShort(vtableStart).toInt()
        } else {
            // For the empty buffer the positions are set to zero instead of being read from it.
            bufferPos = 0
            vtableStart = 0
            vtableSize = 0
        }
        return this
    }

    val theme: Theme
        get() {
            val o = offset(4)
            // Field n uses vtable slot 4 + 2n, so theme, which is field 0, sits at 4 and
            // aiValence, which is field 9, sits at 22. An absent theme reads as 0, matching the
            // default in addTheme.
            return if (0 != o) Theme(bb.getUByte(o + bufferPos)) else Theme(0u)
        }

    val longPressStartsPlayback: Boolean
        get() {
            val o = offset(6)
            // An absent field reads as false here, unlike the two flags that follow, which default
            // to true.
            return o != 0 && 0.toByte() != bb.get(o + bufferPos)
        }

    val autoSearch: Boolean
        get() {
            val o = offset(8)
            // An absent field reads as true, the same default addAutoSearch uses, so storing true
            // can leave the field out.
            return if (o != 0) 0.toByte() != bb.get(o + bufferPos) else true
        }

    val ignoreLeadingArticles: Boolean
        get() {
            val o = offset(10)
            return if (o != 0) 0.toByte() != bb.get(o + bufferPos) else true
        }

    val contentMode: ContentKind
        get() {
            val o = offset(12)
            return if (0 != o) ContentKind(bb.getUByte(o + bufferPos)) else ContentKind(0u)
        }

    val audiobookSpeedTenths: UByte
        get() {
            val o = offset(14)
            // An absent field reads as 10. If this value and the 10u in addAudiobookSpeedTenths
            // drift apart, buffers that omitted the field would change meaning.
            return if (o != 0) bb.getUByte(o + bufferPos) else 10u
        }

    val aiQueueSize: UByte
        get() {
            val o = offset(16)
            // An absent field reads as 20, mirroring the default in addAiQueueSize.
            return if (o != 0) bb.getUByte(o + bufferPos) else 20u
        }

    val aiPteBands: UByte
        get() {
            val o = offset(18)
            return if (o != 0) bb.getUByte(o + bufferPos) else 0u
        }

    val aiArousal: Double
        get() {
            val o = offset(20)
            return if (o != 0) bb.getDouble(o + bufferPos) else 0.0
        }

    val aiValence: Double
        get() {
            val o = offset(22)
            return if (o != 0) bb.getDouble(o + bufferPos) else 0.0
        }

    companion object {
        fun asRoot(buffer: ReadWriteBuffer): ProfileSettings = asRoot(buffer, ProfileSettings())
        fun asRoot(buffer: ReadWriteBuffer, obj: ProfileSettings): ProfileSettings {
            return obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
        }

        fun validateVersion(): Int = 1

        @Suppress("NAME_SHADOWING", "UNUSED_PARAMETER")
        fun createProfileSettings(
            builder: FlatBufferBuilder,
            theme: Theme,
            longPressStartsPlayback: Boolean,
            autoSearch: Boolean,
            ignoreLeadingArticles: Boolean,
            contentMode: ContentKind,
            audiobookSpeedTenths: UByte,
            aiQueueSize: UByte,
            aiPteBands: UByte,
            aiArousal: Double,
            aiValence: Double,
        ): Offset<ProfileSettings> {
            // The ten slots match the field indices 0 to 9 used by the add functions.
            builder.startTable(10)
            // Adding the two 8-byte doubles first and the 1-byte fields after keeps alignment
            // padding low, and the order leaves field indices and read-back unchanged.
            addAiValence(builder, aiValence)
            addAiArousal(builder, aiArousal)
            addAiPteBands(builder, aiPteBands)
            addAiQueueSize(builder, aiQueueSize)
            addAudiobookSpeedTenths(builder, audiobookSpeedTenths)
            addContentMode(builder, contentMode)
            addIgnoreLeadingArticles(builder, ignoreLeadingArticles)
            addAutoSearch(builder, autoSearch)
            addLongPressStartsPlayback(builder, longPressStartsPlayback)
            addTheme(builder, theme)
            return endProfileSettings(builder)
        }

        fun startProfileSettings(builder: FlatBufferBuilder) = builder.startTable(10)
        fun addTheme(builder: FlatBufferBuilder, theme: Theme) = builder.add(0, theme.value, 0u)
        fun addLongPressStartsPlayback(builder: FlatBufferBuilder, longPressStartsPlayback: Boolean) = builder.add(1, longPressStartsPlayback, false)
        fun addAutoSearch(builder: FlatBufferBuilder, autoSearch: Boolean) = builder.add(2, autoSearch, true)
        fun addIgnoreLeadingArticles(builder: FlatBufferBuilder, ignoreLeadingArticles: Boolean) = builder.add(3, ignoreLeadingArticles, true)
        fun addContentMode(builder: FlatBufferBuilder, contentMode: ContentKind) = builder.add(4, contentMode.value, 0u)
        fun addAudiobookSpeedTenths(builder: FlatBufferBuilder, audiobookSpeedTenths: UByte) = builder.add(5, audiobookSpeedTenths, 10u)
        fun addAiQueueSize(builder: FlatBufferBuilder, aiQueueSize: UByte) = builder.add(6, aiQueueSize, 20u)
        fun addAiPteBands(builder: FlatBufferBuilder, aiPteBands: UByte) = builder.add(7, aiPteBands, 0u)
        fun addAiArousal(builder: FlatBufferBuilder, aiArousal: Double) = builder.add(8, aiArousal, 0.0)
        fun addAiValence(builder: FlatBufferBuilder, aiValence: Double) = builder.add(9, aiValence, 0.0)
        /**
         * Writes the vtable and returns the table's offset, so it must follow startProfileSettings
         * and the add calls.
         */
        fun endProfileSettings(builder: FlatBufferBuilder): Offset<ProfileSettings> = builder.endTable()

    }
}
