/*
 * Wraps one unsigned byte as a file kind with three named constants; name() indexes the names
 * array by that byte, so a value above 2 throws.
 */
package link.roadio.riff.state.fbs

@JvmInline
value class FileKind(
  public val value: UByte,
) {
  public companion object {
    public val Installation: FileKind = FileKind(0u)

    public val Profile: FileKind = FileKind(1u)

    public val History: FileKind = FileKind(2u)

    public val names: Array<String> = arrayOf("INSTALLATION", "PROFILE", "HISTORY")

    public fun name(e: FileKind): String = names[e.value.toInt()]
  }
}
