/*
 * Keeps a small JSON key-value store in root.json under device-protected no-backup storage. Every
 * read and commit runs inside transaction. It holds a monitor shared by all instances for the same
 * directory and an OS lock on root.lock. It loads the file into that shared state, runs the block
 * and then clears the state. Editor buffers changes and applies them in commit over a copy of the
 * loaded state. It writes the result through AtomicFile before updating the cached state.
 */
package link.roadio.riff.storage.root

import android.content.Context
import android.util.AtomicFile
import link.roadio.riff.storage.publish.AndroidDirectorySync
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile

class RootBootstrap(context: Context) {
    private val directory = File(
        context.createDeviceProtectedStorageContext().noBackupFilesDir,
        "riff-bootstrap",
    )
    private val file = AtomicFile(File(directory, "root.json"))

    // One lock state per directory, shared by all instances pointing at it.
    private val lock = synchronized(locks) {
        // Keyed by absolute path, so separate instances for one directory serialize on the same
        // monitor.
        locks.getOrPut(directory.absolutePath) { LockState() }
    }

    /**
     * The monitor is taken before the channel lock, because a second overlapping FileChannel lock
     * in one JVM throws instead of waiting.
     */
    fun <T> transaction(block: () -> T): T {
        synchronized(lock) {
            // Nested transactions reuse the state already loaded under the file lock.
            if (lock.current != null) return block()
            // mkdirs returns false when the directory already exists, so isDirectory accepts that
            // case.
            require(directory.mkdirs() || directory.isDirectory)
            RandomAccessFile(File(directory, "root.lock"), "rw").use { raf ->
                raf.channel.lock().use {
                    // Read again at each outermost transaction, so writes from another process are
                    // seen.
                    lock.current = read()
                    try {
                        return block()
                    } finally {
                        // Cleared so that state() outside a transaction fails in requireNotNull.
                        lock.current = null
                    }
                }
            }
        }
    }

    fun getAll(): Map<String, Any?> = transaction {
        buildMap { state().keys().forEach { key -> put(key, state().get(key)) } }
    }

    fun contains(key: String): Boolean = transaction { state().has(key) }

    fun getString(key: String, fallback: String?): String? = transaction {
        if (state().has(key)) state().getString(key) else fallback
    }

    fun getBoolean(key: String, fallback: Boolean): Boolean = transaction {
        if (state().has(key)) state().getBoolean(key) else fallback
    }

    fun edit(): Editor = Editor()

    private fun state(): JSONObject = requireNotNull(lock.current)

    private fun read(): JSONObject {
        // With neither file nor backup present, an empty object is written first. A lone backup is
        // restored by AtomicFile.openRead.
        if (!file.baseFile.exists() && !File(directory, "root.json.bak").exists()) {
            return JSONObject().also(::persist)
        }
        return file.openRead().bufferedReader().use { JSONObject(it.readText()) }
    }

    private fun persist(value: JSONObject) {
        val stream = file.startWrite()
        try {
            stream.write(value.toString().toByteArray())
            // Syncs the data before finishWrite renames it into place.
            stream.fd.sync()
            file.finishWrite(stream)
        } catch (cause: Throwable) {
            // Discards the partial write and rethrows, leaving the previous file intact.
            file.failWrite(stream)
            throw cause
        }
        // Syncing the directory and its parent makes the rename and the directory entry durable.
        AndroidDirectorySync.sync(directory.toPath())
        AndroidDirectorySync.sync(requireNotNull(directory.parentFile).toPath())
    }

    inner class Editor {
        private var clear = false
        /**
         * Keeps put order, and null marks a removal, so putString("a", "x") then remove("a")
         * deletes a.
         */
        private val changes = linkedMapOf<String, Any?>()

        fun putString(key: String, value: String?): Editor = apply { changes[key] = value }
        fun putBoolean(key: String, value: Boolean): Editor = apply { changes[key] = value }
        fun putInt(key: String, value: Int): Editor = apply { changes[key] = value }
        fun putLong(key: String, value: Long): Editor = apply { changes[key] = value }
        fun putFloat(key: String, value: Float): Editor = apply { changes[key] = value }
        fun remove(key: String): Editor = apply { changes[key] = null }
        fun clear(): Editor = apply { clear = true }

        fun commit(): Boolean = transaction {
            // The string round-trip copies the state, so a failed persist leaves the cached object
            // untouched.
            val next = if (clear) JSONObject() else JSONObject(state().toString())
            changes.forEach { (key, value) ->
                if (value == null) next.remove(key) else next.put(key, value)
            }
            persist(next)
            // Updated only after persist succeeds, so later reads in an enclosing transaction see
            // the new values.
            lock.current = next
            true
        }
    }

    private class LockState {
        /**
         * Non-null only while a transaction is open.
         */
        var current: JSONObject? = null
    }

    private companion object {
        /**
         * Process-wide and guarded by its own monitor when lock states are looked up.
         */
        val locks = mutableMapOf<String, LockState>()
    }
}
