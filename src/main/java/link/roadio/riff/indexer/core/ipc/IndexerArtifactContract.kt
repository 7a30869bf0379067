package link.roadio.riff.indexer.core.ipc

/** Maximum length of an indexer status text. */
const val INDEXER_STATUS_MAX_CHARS = 120
