/*
 * Manages the app's persisted Storage Access Framework tree permissions through the
 * ContentResolver. A caller previews picked URIs, then commits additions and removals together.
 * commitDraft checks the removals against the live permission list, takes only the flags each
 * addition still lacks, and releases what it took if any step fails. Removals are released through
 * release only after every addition succeeds. list and preview share displayLabel, which asks the
 * tree root for its display name.
 */
package link.roadio.riff.player.storage

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Owns persisted SAF tree grants as a draft-committed set.
 *
 * Staging that resolves to an existing URI upgrades that URI instead of
 * storing a duplicate grant.
 */
internal class PlayerSafGrantStore(context: Context) {
  private val resolver = context.applicationContext.contentResolver

  fun hasPersistedReadGrant(): Boolean =
      resolver.persistedUriPermissions.any { permission -> permission.isReadPermission }

  /**
   * The URI must match as an exact string, and it must hold both read and write access.
   */
  fun hasPersistedWriteGrant(uriText: String): Boolean =
      resolver.persistedUriPermissions.any { permission ->
        permission.uri.toString() == uriText &&
            permission.isReadPermission &&
            permission.isWritePermission
      }

  /** Build the review row for a URI without changing access. */
  fun preview(uriText: String): PlayerSafGrant {
    val uri = Uri.parse(uriText)
    // A hierarchical URI that is not a tree URI still passes this check, and displayLabel then
    // returns the generic label.
    require(uri.isHierarchical) { "Media-folder URI is invalid" }
    return PlayerSafGrant(uri = uriText, label = displayLabel(uri))
  }

  /**
   * Check that all removals are still granted, add or upgrade selected URIs,
   * then release the removed grants. Empty [additions] is a valid destructive set.
   */
  fun commitDraft(
      additions: Map<String, Int>,
      removals: Set<String>,
  ) {
    val current = resolver.persistedUriPermissions.associateBy { permission ->
      permission.uri.toString()
    }
    // Every removal must still hold read access before anything changes, so a stale draft fails
    // before any grant is taken or released.
    removals.forEach { uriText ->
      val permission = current[uriText]
      require(permission?.isReadPermission == true) {
        "A removed media-folder grant is no longer present"
      }
    }

    val snapshot = mutableListOf<Pair<Uri, Int>>()
    try {
      // The sorted map fixes the order in which grants are taken, and the rollback undoes that
      // order in reverse.
      for ((uriText, offeredFlags) in additions.toSortedMap()) {
        val existing = current[uriText]
        val currentFlags =
          (if (existing?.isReadPermission == true) Intent.FLAG_GRANT_READ_URI_PERMISSION else 0) or
            (if (existing?.isWritePermission == true) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
        // Example: a URI persisted read-only and offered read and write gives current = read, so
        // only write is taken. A URI that already holds both gives 0 and is skipped.
        val flags = flagsToPersist(offeredFlags, currentFlags)
        if (flags == 0) continue
        val uri = Uri.parse(uriText)
        resolver.takePersistableUriPermission(uri, flags)
        // Records the exact flags taken, so rollback releases only what this call added and leaves
        // earlier access in place.
        snapshot += uri to flags
      }
    } catch (error: Throwable) {
      // Roll back the grants taken so far, so a failure leaves the prior set usable.
      for ((uri, flags) in snapshot.asReversed()) {
        runCatching { resolver.releasePersistableUriPermission(uri, flags) }
      }
      throw error
    }

    // Only a fully accepted replacement set authorizes revocations.
    removals.sorted().forEach(::release)
  }

  fun list(): List<PlayerSafGrant> {
    val rows =
        resolver.persistedUriPermissions
            .asSequence()
            .filter { permission -> permission.isReadPermission }
            .map { permission -> permission.uri }
            .map { uri -> PlayerSafGrant(uri = uri.toString(), label = displayLabel(uri)) }
            .toList()
    // Labels shared by more than one row get the URI authority appended. Rows then sort
    // case-insensitively by label, with the URI string breaking ties.
    val labelCounts = rows.groupingBy { row -> row.label }.eachCount()
    return rows
        .map { row ->
          if ((labelCounts[row.label] ?: 0) == 1) row
          else row.copy(label = "${row.label} · ${Uri.parse(row.uri).authority.orEmpty()}")
        }
        .sortedWith(
            compareBy<PlayerSafGrant, String>(String.CASE_INSENSITIVE_ORDER) { row -> row.label }
                .thenBy { row -> row.uri },
        )
  }

  fun release(uriText: String) {
    val uri = Uri.parse(uriText)
    // Only URIs with read access appear in list, so a URI that was never granted, or has no read
    // access, throws IllegalArgumentException here.
    require(list().any { grant -> grant.uri == uriText }) { "The media-folder grant is no longer present" }
    val permission = resolver.persistedUriPermissions.first { permission -> permission.uri == uri }
    val flags =
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
            // Read is always released, and write only when it is persisted, so the flags match
            // what is held.
            if (permission.isWritePermission) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
    resolver.releasePersistableUriPermission(uri, flags)
  }

  private fun displayLabel(tree: Uri): String {
    // getTreeDocumentId throws for URIs that are not tree URIs; that becomes null here and leads
    // to the fallback label.
    val treeDocumentId = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
    val treeName =
        treeDocumentId
            ?.let { documentId -> DocumentsContract.buildDocumentUriUsingTree(tree, documentId) }
            ?.queryDisplayName()
            ?.takeIf { it.isNotBlank() }
    if (treeName != null) {
      // The volume suffix is the text before the first colon of the tree document id. For an id
      // "x:y" the suffix is "x", and an id without a colon gets no suffix.
      val volume = treeDocumentId?.substringBefore(':', "")?.takeIf { it.isNotBlank() }
      return if (volume == null) treeName else "$treeName · $volume"
    }

    // Without a display name, fall back to the decoded tree document id.
    val fallback = treeDocumentId?.let(Uri::decode).orEmpty()
    return fallback.ifBlank { "Media folder" }
  }

  private fun Uri.queryDisplayName(): String? =
      runCatching {
            // A query failure, a null cursor or an empty cursor all give null instead of throwing.
            resolver.query(this, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
          }
          .getOrNull()
}

/**
 * Requires read in the offered flags, keeps only the read and write bits, and clears the bits
 * already held. Example: offered read, write and another bit, with current read, returns write
 * only.
 */
internal fun flagsToPersist(offered: Int, current: Int): Int {
  require((offered and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) { "SAF result lacks read access" }
  return offered and
      (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) and
      current.inv()
}
