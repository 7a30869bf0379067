/*
 * Answers "frozen" for the indexer process with the configuration this process has already
 * accepted: present, the aggregate text through ConfigurationHandoff and the problem name, as the
 * snapshot method does. The text stays as it was accepted for the life of this process, so an
 * indexer started later runs on the same configuration. present is false while nothing is loaded
 * here; the indexer then discovers and merges the user texts itself. It never loads, so a call
 * arriving while this process waits on the indexer for its snapshot cannot deadlock.
 */
package link.roadio.riff.shared.config

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process

internal class ConfigurationSessionProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        check(Binder.getCallingUid() == Process.myUid())
        require(method == "frozen")
        val load = AndroidProjectConfiguration.currentOrNull()
        return Bundle().also { result ->
            result.putBoolean("present", load != null)
            ConfigurationHandoff.put(result, AndroidProjectConfiguration.aggregateText().takeIf { load != null && load.problem == null })
            result.putString("problem", load?.problem?.name)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
