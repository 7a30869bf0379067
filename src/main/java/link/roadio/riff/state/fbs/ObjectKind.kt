/*
 * Names five object kinds as UByte values 0 to 4, and name looks a kind up in names by index, so a
 * value of 5 or more throws.
 */
package link.roadio.riff.state.fbs

/**
 * Kind of object an [ObjectKey] refers to.
 */
@JvmInline
value class ObjectKind(val value: UByte) {
    companion object {
        val Track = ObjectKind(0u)

        val Album = ObjectKind(1u)

        val Artist = ObjectKind(2u)

        val Genre = ObjectKind(3u)

        val Folder = ObjectKind(4u)


        val names : Array<String> = arrayOf("TRACK","ALBUM","ARTIST","GENRE","FOLDER", )

        fun name(e: ObjectKind) = names[e.value.toInt()]
    }
}
