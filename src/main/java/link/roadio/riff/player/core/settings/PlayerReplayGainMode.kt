package link.roadio.riff.player.core.settings

enum class PlayerReplayGainMode {
    N,
    I,
    F,
}
