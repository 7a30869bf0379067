/*
 * Answers call requests from the app's own uid for configuration snapshots and indexer user state.
 * reset-internal runs only in the indexer process and does not need prepared storage. Every other
 * method first requires prepared startup storage. snapshot runs AndroidProjectConfiguration.load
 * here and returns the aggregate text through ConfigurationHandoff together with the problem name,
 * which the client side turns back into exceptions. The cursor and mutation operations are stubs.
 */
package link.roadio.riff.shared.config

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import link.roadio.riff.storage.root.ApplicationDataLocation
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.userstate.android.IndexerUserState

internal class ConfigurationSnapshotProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any caller with another uid fails with IllegalStateException.
        check(Binder.getCallingUid() == Process.myUid())
        val context = checkNotNull(context)
        if (method == "reset-internal") {
            check(Application.getProcessName().endsWith(":indexer"))
            // Missing extras or location throw IllegalStateException, and an unknown location name
            // makes valueOf throw IllegalArgumentException.
            val selection = ApplicationDataSelection(
                ApplicationDataLocation.valueOf(checkNotNull(checkNotNull(extras).getString("location"))),
                extras.getString("volume"),
            )
            return IndexerUserState.resetToInternal(context, selection).let { result ->
                Bundle().apply {
                    putBoolean("accepted", result.accepted)
                    putBoolean("completed", result.completed)
                    // Reports the pid of the process that performed the reset.
                    putInt("ownerPid", Process.myPid())
                }
            }
        }
        // Every method below needs prepared storage; if preparation fails, the call throws.
        check(ApplicationDataStorage(context).prepareForStartup()) { "Selected storage is unavailable" }
        if (method == "user-state") {
            return IndexerUserState.open(
                context,
                writer = extras?.takeIf { it.containsKey("writer") }?.getLong("writer"),
                confirmed = (extras?.keySet().orEmpty().filter { it.startsWith("confirmed.") }.associate { key ->
                    val parts = key.removePrefix("confirmed.").split(':')
                    require(parts.size == 2)
                    (parts[0].toInt() to parts[1].toInt()) to checkNotNull(extras).getLong(key)
                }),
                expectedRoot = extras?.takeIf { it.containsKey("root") }?.getLong("root"),
            )
        }
        if (method == "user-state-drain") {
            // The drain must report success before state is reopened without a writer epoch or
            // expected versions.
            check(IndexerUserState.drain())
            return IndexerUserState.open(context)
        }
        // Any other method name throws IllegalArgumentException.
        require(method == "snapshot")
        // Requests from another process arrive on a binder thread, which passes load's main-thread
        // check.
        val load = AndroidProjectConfiguration.load(context)
        return Bundle().also { result ->
            ConfigurationHandoff.put(
                result,
                AndroidProjectConfiguration.aggregateText().takeIf { load.problem == null },
            )
            result.putString("problem", load.problem?.name)
        }
    }

    /**
     * No cursors are served; everything goes through call.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }
}
