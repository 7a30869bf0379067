/*
 * Checks SourceRootMarker and SourceRootAccess over two granted trees. Resolving a tree yields an
 * identity only once that identity is published as a .riff-root file, and publishing needs a
 * non-empty tree. The hash of a published identity leads back to its tree URI.
 */
package link.roadio.riff.storage

import android.os.Environment
import java.io.File
import link.roadio.riff.indexer.android.cuetree.SafEmptyRootUnverifiedException
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.storage.saf.SourceRootAccess
import link.roadio.riff.storage.saf.SourceRootMarker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SourceRootMarkerTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Test
    fun grantedTreesKeepThePublishedIdentityThatFindsThemAgain() {
        val music = grantedTree("Music")
        val books = grantedTree("Audiobooks")
        // Music gets one file and Audiobooks stays empty, which is what makes publishing refuse
        // Audiobooks below.
        File(Environment.getExternalStorageDirectory(), "Music/track.flac").writeBytes(byteArrayOf(1))
        val marker = SourceRootMarker(resolver)
        // Without publish, an unmarked tree has no identity.
        assertNull(marker.resolve(music, publish = false))
        val identity = marker.resolve(music, publish = true)!!
        assertEquals(identity, File(Environment.getExternalStorageDirectory(), "Music/.riff-root").readText())
        assertEquals(identity, marker.resolve(music, publish = true))
        assertThrows(SafEmptyRootUnverifiedException::class.java) { marker.resolve(books, publish = true) }
        // Only the published identity's hash is known; hashing the books URI string finds nothing.
        assertEquals(music.toString(), SourceRootAccess(resolver).resolve(nativeXxh3(identity.toByteArray())))
        assertNull(SourceRootAccess(resolver).resolve(nativeXxh3(books.toString().toByteArray())))
    }
}
