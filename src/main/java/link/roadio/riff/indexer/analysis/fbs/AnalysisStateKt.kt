package link.roadio.riff.indexer.analysis.fbs
