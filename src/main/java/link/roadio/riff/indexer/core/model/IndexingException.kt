package link.roadio.riff.indexer.core.model

import link.roadio.cuegrain.identity.MediaIdentityException

/** Indexer failure carrying a stable failure code. */
class IndexingException(code: String, message: String, cause: Throwable? = null) : MediaIdentityException(code, message, cause)
