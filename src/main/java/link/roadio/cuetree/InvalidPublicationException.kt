/*
 * A publication whose pointers, manifest, checksums or encoded catalog are damaged.
 */
package link.roadio.cuetree

import java.io.IOException

class InvalidPublicationException(message: String, cause: Throwable? = null) : IOException(message, cause)
