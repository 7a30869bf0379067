/*
 * Decides which notice to show: a newly reported notice becomes pending unless it equals the one
 * the user already acknowledged.
 */
package link.roadio.riff.player.library

class SafListingNoticeSession {
    private var acknowledged: SafListingNotice? = null
    private var currentReport: SafListingNotice? = null

    var pending: SafListingNotice? = null
        private set

    fun report(notice: SafListingNotice?) {
        currentReport = notice
        when {
            // A null report clears the acknowledgement, so the same notice reappearing later is
            // shown again.
            notice == null -> acknowledged = null
            notice != acknowledged -> pending = notice
        }
    }

    fun acknowledge() {
        val notice = pending
        // The acknowledgement sticks only if the dismissed notice still matches the latest report.
        acknowledged = notice.takeIf { it == currentReport }
        pending = null
    }
}
