/*
 * Dims the window below the system brightness setting while idle, optionally through an
 * AndroidSystemBrightnessWorkaround. A settings observer marks the cached baseline stale and calls
 * onBaselineChanged. update re-reads the baseline when dimming could apply, computes the level
 * with dimmedWindowBrightness and passes it to apply. A generation counter keeps late workaround
 * callbacks from overwriting newer requests.
 */
package link.roadio.riff.ui

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Window
import android.view.WindowManager
import link.roadio.riff.player.core.settings.PlayerDimBacklightMode

class WindowBacklight(
    private val window: Window,
    private val resolver: ContentResolver,
    private val onBaselineChanged: () -> Unit,
) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private val observer =
        object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // The setting is not re-read here; the next eligible, idle update reads the new
                // value.
                baselineLoaded = false
                onBaselineChanged()
            }
        }
    private var systemWorkaround: AndroidSystemBrightnessWorkaround? = null
    private var baseline: Int? = null
    private var baselineLoaded = false
    private var request = 0L

    init {
        resolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
            false,
            observer,
        )
        resolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
            false,
            observer,
        )
    }

    /**
     * Closes the previous workaround before replacing it, and forces a re-read because baseline
     * values pass through the workaround.
     */
    fun configure(workaround: AndroidSystemBrightnessWorkaround?) {
        systemWorkaround?.close()
        systemWorkaround = workaround
        baselineLoaded = false
    }

    fun update(
        mode: PlayerDimBacklightMode,
        night: Boolean,
        eligible: Boolean,
        idle: Boolean,
        percent: Float,
    ) {
        // The setting is read at most once per stale baseline, and only when dimming could apply.
        // A failed read yields null, which goes to the workaround.
        if (eligible && idle && !baselineLoaded) {
            val readAndroid =
                runCatching {
                    Settings.System.getInt(
                        resolver,
                        Settings.System.SCREEN_BRIGHTNESS,
                    )
                }.getOrNull()
            baseline = systemWorkaround?.baseline(readAndroid) ?: readAndroid
            baselineLoaded = true
        }
        val brightness = dimmedWindowBrightness(mode, night, eligible, idle, baseline, percent)
        // Percent is forwarded only when a real dim level was computed. BRIGHTNESS_OVERRIDE_NONE
        // is negative, so undimmed states pass null.
        apply(brightness, percent.takeIf { brightness >= 0f })
    }

    fun restore() {
        apply(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, null)
    }

    private fun apply(
        brightness: Float,
        percent: Float?,
    ) {
        // Each call takes a new generation, so a slower callback from an earlier call is ignored.
        val generation = ++request
        val workaround = systemWorkaround
        // When the workaround will change the system brightness itself, the window override is
        // cleared so the two are not stacked.
        val applySystem = percent != null && workaround?.canApply() == true
        setWindowBrightness(
            if (applySystem) {
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            } else {
                brightness
            },
        )
        workaround?.apply(percent) { brightnessApplied ->
            handler.post {
                // Runs on the main looper, and only if no newer apply has happened. If the
                // workaround reports failure, the window falls back to the computed brightness.
                if (request == generation) setWindowBrightness(if (brightnessApplied) {
                    WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                } else {
                    brightness
                })
            }
        }
    }

    private fun setWindowBrightness(brightness: Float) {
        val attributes = window.attributes
        // Skips the write when the value is already set, since assigning window.attributes updates
        // the window.
        if (attributes.screenBrightness == brightness) return
        attributes.screenBrightness = brightness
        window.attributes = attributes
    }

    override fun close() {
        restore()
        resolver.unregisterContentObserver(observer)
        systemWorkaround?.close()
    }
}
