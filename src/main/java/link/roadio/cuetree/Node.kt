/*
 * Holds one tree row for any node kind and derives folder and media ids, display name, playability
 * and a packed flag word from its kind, identity, attributes and life.
 */
package link.roadio.cuetree

/** Union row for all node kinds. */
public data class Node(
    val kind: NodeKind,
    val id: MediaId,
    val parentId: MediaId? = null,
    val source: SourceInfo? = null,
    val span: Span? = null,
    val attributes: Map<String, List<String>> = emptyMap(),
    val life: Life,
    val identityFlags: Int =
        if ((kind == NodeKind.MEDIA || kind == NodeKind.FRAGMENT) && id.lo == null) Flags.SHRT else 0,
    val tables: List<TableObservation> = emptyList(),
    val sourceEvidence: Map<String, List<String>> = emptyMap(),
) {
    val isRoot: Boolean get() = kind == NodeKind.DIRECTORY && parentId == null
    val folderId: Long? get() = id.hi?.takeIf { kind == NodeKind.DIRECTORY }
    /**
     * A FAILEDL1 row counts as media only when it has a low id or carries identity flag value 4.
     */
    val mediaId: MediaId? get() = id.takeIf {
        kind == NodeKind.MEDIA || kind == NodeKind.FRAGMENT ||
            kind == NodeKind.FAILEDL1 && (it.lo != null || (identityFlags and Flags.SHRT) != 0)
    }

    /**
     * Uses the source name, else the first non-blank title, else the first non-blank fragment,
     * else an empty string.
     */
    val name: String get() = source?.name ?: attributes.first("title") ?: attributes.first("fragment") ?: ""

    /** Playability derived from the lifecycle field. */
    val playable: Boolean get() = life.available && (kind == NodeKind.MEDIA || kind == NodeKind.FRAGMENT)

    /** Declared L1 scope. */
    val baseIdentity: Boolean get() = kind == NodeKind.MEDIA || (kind == NodeKind.FAILEDL1 && mediaId != null)

    /**
     * The kind ordinal is shifted up by 13 bits, and value 8 marks non-media rows; a MEDIA row
     * with no low id gives 8192 or 4 = 8196 before life.flags is ORed in.
     */
    val flags: Int
        get() = kind.ordinal shl Flags.KIND_SHIFT or
            identityFlags or
            life.flags or
            if (kind == NodeKind.DIRECTORY || kind == NodeKind.METADATA ||
                kind == NodeKind.FAILEDL1 && mediaId == null
            ) {
                8
            } else {
                0
            }
}
