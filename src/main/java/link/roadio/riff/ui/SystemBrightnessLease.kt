/*
 * Dims system brightness to a percentage of a baseline and later restores that baseline. Each dim
 * stores a lease of baseline and applied value through the access, and this class also loads it at
 * construction, so a saved lease can be restored after a new instance is created.
 */
package link.roadio.riff.ui

import kotlin.jvm.Volatile
import kotlin.math.roundToInt

class SystemBrightnessLease(private val access: SystemBrightnessAccess) {
    @Volatile private var lease = access.savedLease()

    /**
     * A current value equal to the lease's applied value is treated as our own dim, so the saved
     * baseline is returned and repeated dims don't compound: baseline 200 at 50% applies 100, and
     * a later read of 100 still yields 200.
     */
    fun baseline(current: Int?): Int? {
        val saved = lease
        return if (saved != null && current == saved.applied) saved.baseline else current
    }

    fun dim(percent: Float): Boolean {
        val current = access.read()?.takeIf { it in 0..255 } ?: return false
        if (!access.canWrite()) return false
        val baseline = requireNotNull(baseline(current))
        val dimmed = relativeDimBrightness(baseline, percent).roundToInt()
        if (current == dimmed) return true
        // The lease is stored before the write, so a failing write still leaves it recorded.
        BrightnessLease(baseline, dimmed).also { saved ->
            access.saveLease(saved)
            lease = saved
        }
        check(access.write(dimmed)) { "System brightness write failed" }
        return true
    }

    fun restore() {
        val saved = lease ?: return
        val current = access.read()?.takeIf { it in 0..255 } ?: return
        // If brightness no longer equals what was applied, it is left as is and only the lease is
        // dropped.
        if (current == saved.applied) {
            if (!access.canWrite()) return
            check(access.write(saved.baseline)) { "System brightness restore failed" }
        }
        access.clearLease()
        lease = null
    }
}
