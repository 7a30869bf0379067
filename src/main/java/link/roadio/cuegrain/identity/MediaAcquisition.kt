/*
 * Pairs a report with the media identity obtained with it.
 */
package link.roadio.cuegrain.identity

import link.roadio.cuegrain.Report

data class MediaAcquisition(
    val report: Report,
    val media_id: MediaIdentity,
)
