/*
 * Connects to the car service without waiting and reports the driving UX restriction state to
 * onChange as MotionRestriction values. Each connection callback first drops any earlier manager
 * and reports UNKNOWN. When the service is ready, it then registers the listener and pushes the
 * current restrictions at once. Callbacks run on the main looper.
 */
package link.roadio.riff.ui

import android.car.Car
import android.car.drivingstate.CarUxRestrictions
import android.car.drivingstate.CarUxRestrictionsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import link.roadio.riff.player.core.settings.MotionRestriction

class AaosUxRestrictionMonitor(
    context: Context,
    private val onChange: (MotionRestriction) -> Unit,
) : AutoCloseable {
    /**
     * Live changes go through observe, the same mapping used for the first snapshot.
     */
    private val listener = CarUxRestrictionsManager.OnUxRestrictionsChangedListener(::observe)
    private var manager: CarUxRestrictionsManager? = null
    private var car: Car?
    private var closed = false

    init { car = Car.createCar(context, Handler(Looper.getMainLooper()), Car.CAR_WAIT_TIMEOUT_DO_NOT_WAIT) { connected, ready ->
        if (closed) return@createCar
        manager?.let { runCatching { it.unregisterListener() } }
        manager = null
        // UNKNOWN is reported on every connection notice, so a stale state is never kept while the
        // service is unavailable.
        onChange(MotionRestriction.UNKNOWN)
        if (!ready) return@createCar
        runCatching { connected.getCarManager(Car.CAR_UX_RESTRICTION_SERVICE) as CarUxRestrictionsManager }
            .onSuccess { value ->
                manager = value
                // If registration or the snapshot read throws, the manager stays stored but
                // consumers see UNKNOWN.
                runCatching {
                    value.registerListener(listener)
                    observe(value.currentCarUxRestrictions)
                }.onFailure { onChange(MotionRestriction.UNKNOWN) }
            }
    } }

    private fun observe(restrictions: CarUxRestrictions?) {
        // A null snapshot maps to UNKNOWN rather than to either definite state.
        onChange(when (restrictions?.isRequiresDistractionOptimization) {
            true -> MotionRestriction.RESTRICTED
            false -> MotionRestriction.UNRESTRICTED
            null -> MotionRestriction.UNKNOWN
        })
    }

    override fun close() {
        // Set first, so a callback already queued on the main looper returns early instead of
        // reconnecting the listener.
        closed = true
        manager?.let { runCatching { it.unregisterListener() } }
        manager = null
        car?.disconnect()
        car = null
    }
}
