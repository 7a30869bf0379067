/*
 * IOException that wraps whatever cause made acquiring a source fail.
 */
package link.roadio.cuetree

import java.io.IOException

internal class SourceAcquisitionFailure(cause: Throwable) :
    IOException("Source acquisition failed", cause)
