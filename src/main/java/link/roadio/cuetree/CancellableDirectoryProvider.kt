/*
 * Lets a source provider return a listing whose blocking read can be unblocked through cancel, and
 * directory discovery uses this in place of plain children.
 */
package link.roadio.cuetree

/**
 * Optional streaming directory access used during directory discovery.
 *
 * An InterruptedException raised from [DirectoryListing.read] is normalized to a CancellationException.
 * Non-interruption I/O failures stay attributed to the directory.
 */
public interface CancellableDirectoryProvider : SourceProvider {
    /**
     * Discovery calls this on its own thread before it submits the read, so the listing it keeps
     * can be cancelled while a worker is still blocked in read.
     */
    public fun directoryListing(directory: SourceHandle): DirectoryListing
}
