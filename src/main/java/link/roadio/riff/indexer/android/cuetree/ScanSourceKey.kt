/*
 * Builds the six-part key that identifies one scan of a document at a given stamp, stage and span.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.Span
import link.roadio.cuetree.Stamp
import link.roadio.riff.storage.hash.nativeXxh3

internal fun scanSourceKey(
    document: String,
    stamp: Stamp,
    stage: String,
    span: Span?,
    hash: (ByteArray) -> Long = ::nativeXxh3,
): List<String> {
    require(stage == "L1" || stage == "L2")
    // The hash prints unsigned as 16 hex digits, so 255 becomes 00000000000000ff. L1 always uses 0
    // for both bounds, and L2 with a null span uses empty strings.
    return listOf(
        hash(document.toByteArray(Charsets.UTF_8))
            .toULong()
            .toString(16)
            .padStart(16, '0'),
        stamp.modified.toString(),
        stamp.size.toString(),
        stage,
        if (stage == "L1") "0" else span?.beginUs?.toString().orEmpty(),
        if (stage == "L1") "0" else span?.endUs?.toString().orEmpty(),
    )
}
