/*
 * Maps the bundled GNRE asset read-only, checks that it is generation 6 and carries the audiobook
 * genre, and hashes it. It then publishes the result once as a cached artifact. Installation is
 * synchronized, while the volatile field lets current() read the result without taking the lock.
 * openDescriptor later hands out a duplicated descriptor only if the asset still covers the same
 * range that was published.
 */
package link.roadio.riff.indexer.android.library

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import link.roadio.riff.indexer.core.ipc.IndexerArtifactKind
import link.roadio.riff.indexer.core.ipc.IndexerArtifactMetadata
import link.roadio.riff.indexer.storage.flatbuffers.ReadOnlyByteBuffer
import link.roadio.riff.indexer.storage.gnre.GnreResource
import link.roadio.riff.indexer.storage.gnre.requireAudiobookGenre
import link.roadio.riff.storage.hash.nativeXxh3

internal class AndroidGnreRepository(context:Context) {
    private val context=context.applicationContext
    @Volatile private var installed:PublishedGnreArtifact?=null

    /**
     * Called inside the lock, once, when the first install succeeds.
     */
    @Volatile var publicationListener:((PublishedGnreArtifact)->Unit)?=null

    /**
     * Later calls return the cached artifact without remapping or hashing again.
     */
    @Synchronized
    fun installBundled():PublishedGnreArtifact=installed?: mapAsset().let{ asset->
        val bytes=ReadOnlyByteBuffer(asset.bytes)
        val metadata=GnreResource.inspect(bytes)
        require(metadata.generation==6) { "Expected GNRE generation 6, got ${metadata.generation}" }
        requireAudiobookGenre(bytes)
        PublishedGnreArtifact(
            offset=asset.offset,
            metadata=IndexerArtifactMetadata(
                kind=IndexerArtifactKind.GNRE,
                volumeId=GENRE_VOLUME_ID,
                generation=metadata.generation.toLong(),
                length=asset.length,
                flatBufferSchemaVersion=1,
                semanticVersion=1,
                xxh3=nativeXxh3(asset.bytes),
            ),
            buffer=bytes,
        ).also {
            installed=it
            publicationListener?.invoke(it)
        }
    }

    fun current():PublishedGnreArtifact?=installed

    @Throws(IOException::class)
    fun openDescriptor(published:PublishedGnreArtifact):ParcelFileDescriptor=
        context.assets.openFd(ASSET_PATH).use{ descriptor->
            require(descriptor.startOffset==published.offset&&descriptor.length==published.metadata.length) { "GNRE APK asset range changed" }
            descriptor.requireContained(descriptor.parcelFileDescriptor.statSize)
            // The duplicate belongs to the caller and stays open after use closes the asset
            // descriptor.
            ParcelFileDescriptor.dup(descriptor.fileDescriptor)
        }

    private fun mapAsset():MappedAsset=context.assets.openFd(ASSET_PATH).use{ descriptor->
        val offset=descriptor.startOffset
        val length=descriptor.length
        // FileChannel.map cannot map more than Int.MAX_VALUE bytes.
        require(length in 1L..Int.MAX_VALUE.toLong()) { "GNRE length is outside Kotlin FlatBuffer bounds" }
        descriptor.requireContained(descriptor.parcelFileDescriptor.statSize)
        // The mapped buffer stays valid after the duplicated stream and its channel are closed.
        ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(descriptor.fileDescriptor)).use{ input->
            MappedAsset(
                offset=offset,
                length=length,
                bytes=input.channel.map(FileChannel.MapMode.READ_ONLY,offset,length),
            )
        }
    }

    private fun AssetFileDescriptor.requireContained(descriptorSize:Long) {
        require(startOffset>=0&&length>0&&descriptorSize>=0) { "Invalid GNRE descriptor range" }
        // Subtracting instead of adding avoids Long overflow: with size 1000 and start 900, length
        // 100 passes and 101 fails.
        require(startOffset<=descriptorSize&&length<=descriptorSize-startOffset) { "GNRE asset range is outside the APK descriptor" }
    }

    private data class MappedAsset(val offset:Long,val length:Long,val bytes:ByteBuffer)

    internal companion object {
        const val ASSET_PATH="gnre/gnre.fb"
        const val GENRE_VOLUME_ID="genre"
    }
}
