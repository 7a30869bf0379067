/*
 * A blocking directory read with an optional cancel hook; listings made from lambdas keep the
 * default cancel, which does nothing.
 */
package link.roadio.cuetree

import java.io.IOException

/** An active directory listing that collector cancellation can unblock. */
public fun interface DirectoryListing {
    @Throws(IOException::class)
    public fun read(): List<Child>

    public fun cancel(): Unit = Unit
}
