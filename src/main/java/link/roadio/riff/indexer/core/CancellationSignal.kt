/*
 * Cancellation contract that re-declares the inherited members without adding any.
 */
package link.roadio.riff.indexer.core

import link.roadio.cuegrain.identity.MediaIdentityCancellation

public interface CancellationSignal : MediaIdentityCancellation {
    override fun ensureAvailable()

    override val cancelled: Boolean
}
