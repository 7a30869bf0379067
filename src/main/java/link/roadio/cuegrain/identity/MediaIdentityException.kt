package link.roadio.cuegrain.identity

/** Identity failure carrying a machine-readable [code] next to its message. */
open class MediaIdentityException(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
