/*
 * Reads and writes a FlatBuffers table of two strings: a locale in vtable slot 0 and a name in
 * slot 1, at vtable byte offsets 4 and 6. Readers position the object with asRoot or init and
 * decode each field from the shared buffer on every access. Writers call createGenreName, or call
 * startGenreName, the add functions and endGenreName in that order, with string offsets built
 * before the table starts.
 */
package link.roadio.riff.indexer.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table

/** Localized name for a genre. */
public class GenreName : Table() {

    public fun init(i: Int, buffer: ReadWriteBuffer) : GenreName = reset(i, buffer)
    /**
     * Locale of the name.
     */
    public val locale : String?
        get() {
            // A zero offset means the vtable has no entry for the field, so a buffer written
            // without it yields null.
            val o = offset(4)
            return if(o != 0) string(o + bufferPos)
            else null
        }
    /**
     * Returns the field's UTF-8 bytes undecoded, with an element size of 1 byte.
     */
    public fun localeAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 4, 1)
    /**
     * The localized name for the genre.
     */
    public val name : String?
        get() {
            val o = offset(6)
            return if(o != 0) string(o + bufferPos)
            else null
        }
    public fun nameAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 6, 1)
    public companion object {
        public fun validateVersion(): Int = 1
        public fun asRoot(buffer: ReadWriteBuffer): GenreName = asRoot(buffer, GenreName())
        public fun asRoot(buffer: ReadWriteBuffer, obj: GenreName): GenreName {
            return obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
        }

        public fun createGenreName(builder: FlatBufferBuilder, localeOffset: Offset<String>, nameOffset: Offset<String>) : Offset<GenreName> {
            builder.startTable(2)
            addName(builder, nameOffset)
            addLocale(builder, localeOffset)
            return endGenreName(builder)
        }

        public fun startGenreName(builder: FlatBufferBuilder) = builder.startTable(2)
        public fun addLocale(builder: FlatBufferBuilder, locale: Offset<String>) = builder.add(0, locale, 0)
        public fun addName(builder: FlatBufferBuilder, name: Offset<String>) = builder.add(1, name, 0)
        public fun endGenreName(builder: FlatBufferBuilder) : Offset<GenreName> {
            val o: Offset<GenreName> = builder.endTable()
            // Both fields are mandatory, so the builder fails here if either slot was never added.
            builder.required(o, 4, "locale")
            builder.required(o, 6, "name")
            return o
        }
    }
}
