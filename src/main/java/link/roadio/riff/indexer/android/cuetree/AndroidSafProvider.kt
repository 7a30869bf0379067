/*
 * Exposes Storage Access Framework document trees as a cancellable directory provider. Discovery
 * turns the app's persisted read grants into root specs, asking the source-root marker to check
 * each tree. Handles pair a tree URI with a document URI; every other operation starts by casting
 * the handle back, then queries the resolver with fixed column arrays. Provider security and
 * runtime failures all surface as IOException through io.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import java.io.FileInputStream
import java.io.IOException
import link.roadio.cuetree.CancellableDirectoryProvider
import link.roadio.cuetree.Child
import link.roadio.cuetree.DirectoryListing
import link.roadio.cuetree.OpenMedia
import link.roadio.cuetree.RootSpec
import link.roadio.cuetree.SourceHandle
import link.roadio.cuetree.SourceStat
import link.roadio.cuetree.Stamp
import link.roadio.riff.indexer.android.level0.isStandardAudiobooksTree
import link.roadio.riff.indexer.core.media.isAudioCandidateMime
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.storage.saf.SourceRootMarker

internal class AndroidSafProvider(private val resolver: ContentResolver) : CancellableDirectoryProvider {
    override val id = "saf"
    /**
     * The writable flag decides whether marker publishing may be attempted for this tree.
     */
    data class Grant(val tree: Uri, val writable: Boolean)
    data class Discovery(
        val roots: List<RootSpec>,
        val listingBugFolders: List<String>,
        val unverifiedFolders: List<String>,
    )
    private val marker = SourceRootMarker(resolver)
    fun roots(publishMarkers: Boolean = true): List<RootSpec> = discover(publishMarkers).roots

    fun discover(publishMarkers: Boolean = true): Discovery = discover(
        resolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { Grant(it.uri, it.isWritePermission) },
        publishMarkers,
    )

    /**
     * Duplicate trees keep only their first grant, so that grant's writable flag wins. Sorting by
     * URI string makes root order stable across runs. Any other failure for one grant drops that
     * root silently through runCatching, while listing-bug and unverified roots are reported by
     * name.
     */
    internal fun discover(grants: List<Grant>, publishMarkers: Boolean = true): Discovery {
        val warnings = mutableListOf<String>()
        val unverified = mutableListOf<String>()
        val uniqueGrants = grants.distinctBy { it.tree }
        val profiles = uniqueGrants
            .sortedBy { it.tree.toString() }
        return Discovery(profiles.mapNotNull {
            runCatching {
                val item = root(it.tree.toString()) as Handle
                val details = details(item)
                // Roots whose display name starts with a dot are skipped with no warning.
                if (details.name.startsWith('.')) return@runCatching null
                val detection = try {
                    // Markers are published only when the caller asks and the grant allows
                    // writing.
                    marker.resolve(it.tree, publishMarkers && it.writable)
                } catch (_: SafListingBugActiveException) {
                    warnings += details.name.ifBlank { "Media folder" }
                    return@runCatching null
                } catch (_: SafEmptyRootUnverifiedException) {
                    unverified += details.name.ifBlank { "Media folder" }
                    return@runCatching null
                }
                // Details fields are name, MIME type, modified time and size, in that order.
                RootSpec(id, it.tree.toString(), details.name.ifBlank { "Media folder" }, detection, sourceStat(details.mime, details.modified, details.size), isStandardAudiobooksTree(it.tree.toString()))
            }.getOrNull()
        }, warnings, unverified)
    }

    fun documentUri(handle: SourceHandle): String = checked(handle).document.toString()
    /**
     * Only the document ID is hashed, not the tree, so the same ID reached through two trees gives
     * the same binding.
     */
    override fun bindingId(handle: SourceHandle): Long? {
        val documentId = DocumentsContract.getDocumentId(checked(handle).document)
        return nativeXxh3(documentId.toByteArray(Charsets.UTF_8))
    }
    /**
     * The tree's root document handle carries no display name.
     */
    override fun root(locator: String): SourceHandle { val tree = Uri.parse(locator); return Handle(tree, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))) }
    override fun stat(handle: SourceHandle): SourceStat { val d = details(checked(handle)); return sourceStat(d.mime, d.modified, d.size) }

    override fun children(directory: SourceHandle): List<Child> = queryChildren(directory, null)

    /**
     * Each listing owns its own signal. Cancelling it aborts the resolver query, and the row loop
     * also checks it between rows.
     */
    override fun directoryListing(directory: SourceHandle): DirectoryListing = object : DirectoryListing {
        private val signal = CancellationSignal()

        override fun read(): List<Child> = queryChildren(directory, signal)

        override fun cancel() = signal.cancel()
    }

    /**
     * Column indices follow CHILD_COLUMNS order. A row missing its name or ID fails the whole
     * listing rather than being skipped.
     */
    private fun queryChildren(directory: SourceHandle, signal: CancellationSignal?): List<Child> { val h = checked(directory); val uri = DocumentsContract.buildChildDocumentsUriUsingTree(h.tree, DocumentsContract.getDocumentId(h.document)); return io { resolver.query(uri, CHILD_COLUMNS, null, null, null, signal).use { raw -> val cursor = raw.requireCompleteSafListing(); buildList { while (cursor.moveToNext()) {
        signal?.throwIfCanceled()
        val name = cursor.getString(0) ?: throw IOException("SAF child has no name")
        val id = cursor.getString(1) ?: throw IOException("SAF child has no ID")
        if (name.startsWith('.')) continue
        val mime = cursor.getString(2).orEmpty(); val modified = cursor.getLongOrNull(3); val size = cursor.getLongOrNull(4)
        val child = DocumentsContract.buildDocumentUriUsingTree(h.tree, id)
        add(Child(name, Handle(h.tree, child, name), sourceStat(mime, modified, size)))
    } } } } }

    /**
     * On success, the descriptor, channel and stream pass to AndroidSafOpenMedia. Any failure
     * before that closes the descriptor. Example: startOffset 100, declaredLength -1 and channel
     * size 1100 give length 1000.
     */
    override fun open(media: SourceHandle): OpenMedia { val h = checked(media); return io {
        val descriptor = resolver.openAssetFileDescriptor(h.document, "r") ?: throw IOException("SAF media unavailable")
        try {
            val stream = FileInputStream(descriptor.fileDescriptor)
            val channel = stream.channel
            val start = descriptor.startOffset
            // A negative declared length means unknown; fall back to the channel size.
            val length = descriptor.declaredLength.takeIf { it >= 0 } ?: (channel.size() - start)
            // A channel smaller than the start offset yields a negative length, which is rejected.
            if (length < 0) throw IOException("SAF media length unavailable")
            AndroidSafOpenMedia(h, length, descriptor, start, channel, stream)
        } catch (error: Throwable) { descriptor.close(); throw error }
    } }

    /**
     * A missing modified time becomes Long.MIN_VALUE and a missing size becomes 0. Only the exact
     * directory MIME type marks a directory.
     */
    private fun sourceStat(mime: String, modified: Long?, size: Long?) = SourceStat(mime == DocumentsContract.Document.MIME_TYPE_DIR, Stamp(modified ?: Long.MIN_VALUE, size ?: 0), isAudioCandidateMime(mime))

    /**
     * A null cursor and an empty cursor both fail, with different messages. A null name or MIME
     * type becomes an empty string.
     */
    private fun details(h: Handle): Details = io { resolver.query(h.document, STAT_COLUMNS, null, null, null).use { cursor -> if (cursor == null) throw IOException("SAF document unavailable"); if (!cursor.moveToFirst()) throw IOException("SAF document missing"); Details(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty(), cursor.getLongOrNull(2), cursor.getLongOrNull(3)) } }
    private data class Details(val name: String, val mime: String, val modified: Long?, val size: Long?)
    private fun Cursor.getLongOrNull(index: Int) = if (isNull(index)) null else getLong(index)
    private fun checked(handle: SourceHandle) = handle as? Handle ?: throw IOException("Foreign SAF handle")
    /**
     * IOException is not a RuntimeException, so it passes through unwrapped. A SecurityException
     * gets its own message because it is caught first.
     */
    private inline fun <T> io(block: () -> T): T = try { block() } catch (error: SecurityException) { throw IOException("SAF grant unavailable", error) } catch (error: RuntimeException) { throw IOException("SAF provider operation failed", error) }
    /**
     * Only handles built from child listings carry a display name.
     */
    internal data class Handle(val tree: Uri, val document: Uri, val displayName: String? = null) : SourceHandle
    private companion object {
        /**
         * Both arrays are read by position, so reordering their columns breaks details and
         * queryChildren.
         */
        val STAT_COLUMNS = arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE)
        val CHILD_COLUMNS = arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE)
    }
}
