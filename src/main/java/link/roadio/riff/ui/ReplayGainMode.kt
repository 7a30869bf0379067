package link.roadio.riff.ui

enum class ReplayGainMode { N, I, F }
