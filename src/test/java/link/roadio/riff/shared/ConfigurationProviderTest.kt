/*
 * Checks the configuration content providers with the process named as the indexer. Before any
 * snapshot the session reports no frozen configuration. A snapshot call then hands the
 * ui_config.json text over a file descriptor, and afterwards the session holds that identical text
 * as frozen.
 */
package link.roadio.riff.shared

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.Executors
import link.roadio.riff.config.ProjectConfiguration
import link.roadio.riff.shared.config.ConfigurationHandoff
import link.roadio.riff.storage.DirectoryOpeningLinux
import link.roadio.riff.storage.grantedTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class ConfigurationProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Makes the provider call on a fresh single thread and blocks until it returns the Bundle.
     */
    private fun call(authority: String, method: String): Bundle =
        Executors.newSingleThreadExecutor().submit<Bundle> {
            app.contentResolver.call(Uri.parse("content://${app.packageName}.$authority"), method, null, null)
        }.get()

    /** Robolectric's pipes are files: wait until the handoff writer has filled one, as a pipe read would. */
    private fun handoff(bundle: Bundle): String? {
        val pipe = bundle.getParcelable<ParcelFileDescriptor>("overlayFd")
        // Waits at most 10_000_000_000 ns, ten seconds, polling every 10 ms until overlayLength
        // bytes are there.
        val deadline = System.nanoTime() + 10_000_000_000
        while (pipe != null && pipe.statSize < bundle.getInt("overlayLength") && System.nanoTime() < deadline) Thread.sleep(10)
        return ConfigurationHandoff.read(bundle)
    }

    @Test
    fun snapshotProviderAnswersAnotherComponentWithTheCurrentSnapshot() {
        grantedTree("Music")
        // The player setting that is read back below as 30.0.
        File(Environment.getExternalStorageDirectory(), "Music/ui_config.json")
            .writeText("""{"player":{"bookmarkMinSpacingSeconds":30}}""")
        // Makes the calls with the process named as the :indexer process.
        ShadowApplication.setProcessName("${app.packageName}:indexer")
        assertFalse(call("configuration-session", "frozen").getBoolean("present"))

        val snapshot = call("configuration", "snapshot")
        assertNull(snapshot.getString("problem"))
        val text = handoff(snapshot)!!
        // The snapshot reports no problem, and its handed-off text keeps the configured 30.
        assertEquals(30.0, ProjectConfiguration.parse(text).number("player.bookmarkMinSpacingSeconds"), 0.0)

        val frozen = call("configuration-session", "frozen")
        assertTrue(frozen.getBoolean("present"))
        // After the snapshot call the session reports a frozen configuration, with the same text.
        assertEquals(text, handoff(frozen))
    }
}
