package link.roadio.riff.player.core.settings

/** A settings command refused in the controller's current state; [code] names the reason. */
class PlayerSettingsCommandException(val code: String, message: String) : IllegalStateException(message)
