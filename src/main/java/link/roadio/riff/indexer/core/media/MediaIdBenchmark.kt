package link.roadio.riff.indexer.core.media
