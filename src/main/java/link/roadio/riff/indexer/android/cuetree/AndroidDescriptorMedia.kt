/*
 * Open media that exposes a file descriptor and a start offset, with a fixed default display name.
 */
package link.roadio.riff.indexer.android.cuetree

import java.io.FileDescriptor

import link.roadio.cuetree.OpenMedia

public interface AndroidDescriptorMedia : OpenMedia {
    public val descriptor: FileDescriptor
    public val offset: Long
    override val displayName: String get() = "Current track"
}
