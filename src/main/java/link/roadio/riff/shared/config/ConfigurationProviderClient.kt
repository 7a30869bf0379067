/*
 * Calls a provider method through an unstable client that is closed after the call, turning a
 * missing authority into IOException instead of a null result.
 */
package link.roadio.riff.shared.config

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import java.io.IOException

internal object ConfigurationProviderClient {
    fun call(
        resolver: ContentResolver,
        uri: Uri,
        method: String,
        extras: Bundle? = null,
    ): Bundle? = (resolver.acquireUnstableContentProviderClient(uri)
        ?: throw IOException("Configuration authority is unavailable")).use { client ->
        client.call(method, null, extras)
    }
}
