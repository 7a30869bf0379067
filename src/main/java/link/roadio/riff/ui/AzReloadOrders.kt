/*
 * Precomputes the row id order of each requested list filtered by the given A–Z steps, keyed by
 * list identity and then by steps, so later lookups need no filtering.
 */
package link.roadio.riff.ui

import java.util.IdentityHashMap

/** Reload order cache, keyed by the identity of prepared raw source lists. */
class AzReloadOrders(
    requests: List<Pair<List<BrowserItem>, List<AzGroup>>>,
) {
    private val orders = IdentityHashMap<List<BrowserItem>, MutableMap<List<AzGroup>, List<String>>>()

    init {
        requests.forEach { (items, steps) ->
            checkAzCancellation()
            (items as? BrowserRows)?.prepare()
            val scopedOrders = orders.getOrPut(items) { mutableMapOf() }
            // Duplicate requests for the same list and steps are filtered only once.
            if (steps in scopedOrders) return@forEach
            val filtered = filterAzItems(items, steps)
            scopedOrders[steps] = List(filtered.size) { index -> rowKey(filtered, index).id }
        }
    }

    /**
     * Throws for any list or steps not passed to the constructor.
     */
    fun order(items: List<BrowserItem>, steps: List<AzGroup>): List<String> =
        requireNotNull(orders[items]?.get(steps)) { "Unprepared AZ reload scope" }
}
