/*
 * Wraps the kind byte without boxing; name() maps raw values 0 and 1 to text by array index.
 */
package link.roadio.riff.state.fbs

@JvmInline
value class UserStateWriteKind(val value: UByte) {
    companion object {
        val Installation: UserStateWriteKind = UserStateWriteKind(0u)
        val Profile: UserStateWriteKind = UserStateWriteKind(1u)

        val names : Array<String> = arrayOf("INSTALLATION", "PROFILE")
        fun name(e: UByte) = names[e.toInt()]

    }
}
