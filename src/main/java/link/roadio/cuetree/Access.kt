/*
 * Uses the provider's cancellable listing if it has one, and otherwise wraps a plain children call
 * in a listing.
 */
package link.roadio.cuetree

internal fun SourceProvider.directoryListing(directory: SourceHandle): DirectoryListing =
    (this as? CancellableDirectoryProvider)?.directoryListing(directory)
        ?: DirectoryListing { children(directory) }
