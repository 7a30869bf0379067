/*
 * Drives system brightness through a SystemBrightnessLease that reads and writes the legacy
 * Settings.System value and keeps its baseline and applied values in an AtomicFile. The
 * constructor restores any lease left from an earlier run. After that, apply and close queue their
 * work on one worker thread, so dims and restores run one at a time in submission order.
 * Exceptions are swallowed, and one shared flag lets at most one warning be logged per instance.
 * create returns null when the option is disabled and no lease file exists to recover, or when
 * construction throws.
 */
package link.roadio.riff.ui

import android.content.Context
import android.provider.Settings
import android.util.AtomicFile
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import link.roadio.riff.storage.publish.AndroidDirectorySync
import org.json.JSONObject

/**
 * Android shell wrapper around the backlight lease.
 *
 * The special-access check uses Settings.System.canWrite(). The compatibility
 * write uses the legacy integer's 0..255 range.
 */
class AndroidSystemBrightnessWorkaround private constructor(
    private val context: Context,
    private val enabled: Boolean,
    file: File,
) : AutoCloseable {
    /**
     * A single thread keeps every lease call queued by apply and close in order and off the
     * caller's thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set only by close; once it is set, apply drops new requests.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Shared by both warnings, so whichever fires first silences the other.
     */
    private val failureLogged = AtomicBoolean(false)
    private val lease = SystemBrightnessLease(AndroidAccess(context, file))

    init {
        // Restore any lease left behind earlier. Recovery failures must never
        // block app startup.
        runSafely(lease::restore)
    }

    /**
     * Runs on the caller's thread, not the worker.
     */
    fun baseline(current: Int?): Int? = lease.baseline(current)

    /**
     * Returns true only when the option is enabled, write access is granted and brightness mode is
     * manual; any exception yields false.
     */
    fun canApply(): Boolean {
        return runCatching {
            enabled &&
                Settings.System.canWrite(context) &&
                @Suppress("DEPRECATION")
                Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        }.getOrDefault(false)
    }

    fun apply(
        percent: Float?,
        onApplied: (Boolean) -> Unit = {},
    ) {
        if (closed.get()) return
        worker.execute {
            var written = false
            runSafely {
                // A null percent, lost access or automatic mode all lead to restore instead of
                // dim.
                if (percent == null || !canApply()) {
                    // Warns only when missing special access is the cause, and at most once.
                    if (
                        enabled &&
                        percent != null &&
                        !Settings.System.canWrite(context) &&
                        failureLogged.compareAndSet(false, true)
                    ) {
                        Log.w("RiffBacklight", "system_brightness_special_access_missing")
                    }
                    lease.restore()
                } else {
                    written = lease.dim(percent)
                }
            }
            // Runs even when the action threw; it receives true only when dim returned true.
            onApplied(written)
        }
    }

    override fun close() {
        // Only the first close queues the final restore, so repeated calls do nothing.
        if (!closed.compareAndSet(false, true)) return
        worker.execute { runSafely(lease::restore) }
        // shutdown still runs the tasks already queued, including the restore above, before the
        // thread stops.
        worker.shutdown()
    }

    private fun runSafely(action: () -> Unit) {
        try {
            action()
        } catch (failure: Exception) {
            if (failureLogged.compareAndSet(false, true)) {
                Log.w(
                    "RiffBacklight",
                    "system_brightness_workaround_failed type=${failure::class.java.simpleName}",
                )
            }
        }
    }

    /**
     * Backs the lease with Settings.System and a JSON file holding exactly the keys baseline and
     * applied.
     */
    private class AndroidAccess(
        private val context: Context,
        path: File,
    ) : SystemBrightnessAccess {
        private val file = AtomicFile(path)

        /**
         * getInt without a default throws when the setting is absent; runCatching turns that into
         * null.
         */
        override fun read(): Int? = runCatching {
            @Suppress("DEPRECATION")
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrNull()

        override fun canWrite(): Boolean = Settings.System.canWrite(context)

        override fun write(value: Int): Boolean {
            @Suppress("DEPRECATION")
            return Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, value)
        }

        override fun savedLease(): BrightnessLease? {
            // AtomicFile can leave a .bak rollback copy, so either file counts as a saved lease.
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
            val value = BufferedReader(InputStreamReader(file.openRead(), Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(value)
            val baseline = json.getInt("baseline")
            val applied = json.getInt("applied")
            // Extra keys or values outside 0..255 throw IllegalArgumentException instead of
            // producing a lease.
            require(json.length() == 2 && baseline in 0..255 && applied in 0..255)
            return BrightnessLease(baseline = baseline, applied = applied)
        }

        override fun saveLease(value: BrightnessLease) {
            val output = file.startWrite()
            try {
                output.write(
                    JSONObject()
                        .put("baseline", value.baseline)
                        .put("applied", value.applied)
                        .toString()
                        .toByteArray(Charsets.UTF_8),
                )
                file.finishWrite(output)
                AndroidDirectorySync.sync(file.baseFile.parentFile!!.toPath())
            } catch (failure: Exception) {
                // failWrite discards the partial output, and rethrowing lets the caller see the
                // failure.
                file.failWrite(output)
                throw failure
            }
        }

        override fun clearLease() {
            file.delete()
            AndroidDirectorySync.sync(file.baseFile.parentFile!!.toPath())
        }
    }

    companion object {
        fun create(context: Context, enabled: Boolean): AndroidSystemBrightnessWorkaround? {
            // Device-protected storage can be read before the user unlocks, and the no-backup
            // directory is left out of backups.
            val file = File(
                context.createDeviceProtectedStorageContext().noBackupFilesDir,
                "riff-bootstrap/system-brightness-lease.json",
            )
            // When the option is disabled and neither the primary nor the
            // rollback file exists, there is nothing to recover, so no worker
            // is kept.
            if (!enabled && !file.exists() && !File("${file.path}.bak").exists()) return null
            // Any exception during construction is logged by its type and becomes a null result.
            return runCatching {
                AndroidSystemBrightnessWorkaround(
                    context = context.applicationContext,
                    enabled = enabled,
                    file = file,
                )
            }.getOrElse { failure ->
                Log.w(
                    "RiffBacklight",
                    "system_brightness_lease_unavailable type=${failure::class.java.simpleName}",
                )
                null
            }
        }
    }
}
