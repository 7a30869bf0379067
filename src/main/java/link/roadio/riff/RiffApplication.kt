/*
 * Starts startup tracing in attachBaseContext, which runs before onCreate, so the recorded entry
 * time comes before all later application setup.
 */
package link.roadio.riff

import android.app.Application
import android.content.Context

/** Application class that records the process entry time for startup tracing. */
class RiffApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        StartupTrace.begin(Application.getProcessName())
    }
}
