/*
 * Holds player settings as a committed value plus two editing drafts: a main draft for profile
 * fields, and a More draft for installation fields such as diagonal, data location, backlight and
 * replay gain. Every change goes through execute, which checks access, applies one command under
 * the instance lock and returns a fresh snapshot. The main draft must be open before the More
 * draft can open, and saving either draft folds its values back into committed.
 * completePersistedSave lets a caller apply the result of an outside save in the same way.
 */
package link.roadio.riff.player.core.settings

/**
 * accessPolicy is called on every check, so a change in restrictions takes effect on the next call
 * without rebuilding the controller.
 */
class PlayerSettingsController(
    initial: PlayerSettings = PlayerSettings(),
    private val accessPolicy: () -> SettingsAccessPolicy = { SettingsAccessPolicy.PHONE },
) {
    private var committed = initial
    // Non-null exactly while the main Settings screen is open, which snapshot reports as open.
    private var draft: PlayerSettings? = null
    // Opened only while draft is open, and it starts from committed rather than from draft, so
    // unsaved main-draft edits are not visible in it.
    private var moreDraft: PlayerSettings? = null
    // Rebuild choices toggled while More is open, cleared on every open, save and cancel of either
    // draft.
    private var pendingRebuild: Set<PlayerDatabaseRebuild> = emptySet()

    // Locks the same monitor as execute's synchronized(this) block, so a snapshot never sees a
    // half-applied command.
    @Synchronized fun snapshot(): PlayerSettingsSnapshot = PlayerSettingsSnapshot(committed, draft, moreDraft, draft != null, accessPolicy().access, pendingRebuild)

    fun execute(command: PlayerSettingsCommand): PlayerSettingsSnapshot = synchronized(this) {
        // Only Cancel, CancelMore and RebaseDataLocation run when access is not ALLOWED, so an
        // open draft can still be left and the data location can still move under
        // RECOVERY_REQUIRED or BLOCKED.
        if (command != PlayerSettingsCommand.Cancel && command != PlayerSettingsCommand.CancelMore &&
            command !is PlayerSettingsCommand.RebaseDataLocation && accessPolicy().access != SettingsAccess.ALLOWED
        ) throw PlayerSettingsCommandException("SETTINGS_UNAVAILABLE", "Settings are unavailable under the current restrictions")
        when (command) {
            PlayerSettingsCommand.Open -> open()
            PlayerSettingsCommand.OpenMore -> openMore()
            is PlayerSettingsCommand.SetTheme -> updateDraft { it.copy(colorScheme = command.colorScheme) }
            is PlayerSettingsCommand.SetProfileSettings -> updateDraft { it.copy(colorScheme = command.colorScheme, longPressStartsPlayback = command.longPressStartsPlayback, autoSearch = command.autoSearch, ignoreLeadingArticles = command.ignoreLeadingArticles) }
            is PlayerSettingsCommand.SetDiagonal -> {
                // Only AUTO is accepted here, since DIAGONAL and CARD are reached through
                // AcceptDiagonal and AcceptCalibration, which carry a measured density; any other
                // value throws IllegalArgumentException before the draft changes.
                require(command.diagonal == PlayerDiagonalChoice.AUTO) { "DIAGONAL and CARD require a measured DPI" }
                // Moving to AUTO also clears both calibration densities, so no old measurement is
                // kept.
                updateMoreDraft { it.copy(diagonal = command.diagonal, calibrationPpiX = null, calibrationPpiY = null) }
            }
            is PlayerSettingsCommand.SetLongPress -> updateDraft { it.copy(longPressStartsPlayback = command.enabled) }
            is PlayerSettingsCommand.SetIgnoreLeadingArticles -> updateDraft { it.copy(ignoreLeadingArticles = command.enabled) }
            is PlayerSettingsCommand.SetAutoSearch -> updateDraft { it.copy(autoSearch = command.enabled) }
            is PlayerSettingsCommand.SetDimBacklight -> updateMoreDraft { it.copy(dimBacklight = command.mode) }
            is PlayerSettingsCommand.SetReplayGainMode -> updateMoreDraft { it.copy(replayGainMode = command.mode) }
            is PlayerSettingsCommand.SetReplayGainTarget -> updateMoreDraft { it.copy(replayGainTarget = command.target) }
            is PlayerSettingsCommand.SetRebuild -> {
                // Checked first so a toggle fails with MORE_SETTINGS_NOT_OPEN when no More draft
                // exists.
                requireMoreDraft()
                // Toggles membership: sending the same rebuild twice leaves the set as it was
                // before.
                pendingRebuild = if (command.rebuild in pendingRebuild) pendingRebuild - command.rebuild else pendingRebuild + command.rebuild
            }
            is PlayerSettingsCommand.RebaseDataLocation -> {
                // Applied to committed and to both drafts so a later save of either draft does not
                // bring back the old location, while null drafts stay null.
                committed = committed.copy(dataLocation = command.location)
                draft = draft?.copy(dataLocation = command.location)
                moreDraft = moreDraft?.copy(dataLocation = command.location)
            }
            is PlayerSettingsCommand.AcceptCalibration -> acceptCalibration(command)
            is PlayerSettingsCommand.AcceptDiagonal -> acceptDiagonal(command)
            PlayerSettingsCommand.Save -> save()
            PlayerSettingsCommand.SaveMore -> saveMore()
            PlayerSettingsCommand.Cancel -> cancel()
            PlayerSettingsCommand.CancelMore -> cancelMore()
        }
        snapshot()
    }

    // With more true, only the installation fields of saved reach committed and the main draft,
    // which stays open; otherwise saved replaces committed and both drafts close.
    @Synchronized fun completePersistedSave(saved: PlayerSettings, more: Boolean): PlayerSettingsSnapshot {
        if (more) {
            committed = committed.withInstallationValues(saved)
            draft = draft?.withInstallationValues(saved)
            moreDraft = null
        } else {
            committed = saved; draft = null; moreDraft = null
        }
        pendingRebuild = emptySet()
        return snapshot()
    }

    private fun open() {
        if (accessPolicy().access != SettingsAccess.ALLOWED) throw PlayerSettingsCommandException("SETTINGS_UNAVAILABLE", "Settings entry is unavailable under the configured application-mode policy")
        // A second open is refused rather than discarding unsaved edits.
        if (draft != null) throw PlayerSettingsCommandException("SETTINGS_ALREADY_OPEN", "Settings is already open")
        // Updates replace draft through copy, so committed itself is never changed by editing.
        draft = committed; pendingRebuild = emptySet()
    }
    private fun updateDraft(transform: (PlayerSettings) -> PlayerSettings) { draft = transform(requireDraft()) }
    private fun openMore() {
        requireDraft()
        if (moreDraft != null) throw PlayerSettingsCommandException("MORE_SETTINGS_ALREADY_OPEN", "More settings is already open")
        moreDraft = committed; pendingRebuild = emptySet()
    }
    private fun updateMoreDraft(transform: (PlayerSettings) -> PlayerSettings) { moreDraft = transform(requireMoreDraft()) }
    private fun requireDraft(): PlayerSettings = draft ?: throw PlayerSettingsCommandException("SETTINGS_NOT_OPEN", "A Settings draft must be open")
    private fun requireMoreDraft(): PlayerSettings = moreDraft ?: throw PlayerSettingsCommandException("MORE_SETTINGS_NOT_OPEN", "A More settings draft must be open")
    private fun acceptCalibration(command: PlayerSettingsCommand.AcceptCalibration) {
        require(command.ppiX.isFinite() && command.ppiX > 0f) { "ppiX must be finite and positive" }
        require(command.ppiY.isFinite() && command.ppiY > 0f) { "ppiY must be finite and positive" }
        // CARD stores both densities, whereas acceptDiagonal below keeps only ppiX and clears
        // ppiY.
        updateMoreDraft { it.copy(diagonal = PlayerDiagonalChoice.CARD, calibrationPpiX = command.ppiX, calibrationPpiY = command.ppiY) }
    }
    private fun acceptDiagonal(command: PlayerSettingsCommand.AcceptDiagonal) {
        require(command.ppiX.isFinite() && command.ppiX > 0f) { "ppiX must be finite and positive" }
        updateMoreDraft { it.copy(diagonal = PlayerDiagonalChoice.DIAGONAL, calibrationPpiX = command.ppiX, calibrationPpiY = null) }
    }
    // Commits the whole main draft, including installation fields it took from committed, and
    // drops any More draft unsaved.
    private fun save() { committed = requireDraft(); draft = null; moreDraft = null; pendingRebuild = emptySet() }
    // Only installation fields move, so edits in the still-open main draft survive and are
    // committed later by save.
    private fun saveMore() { val settings = requireMoreDraft(); committed = committed.withInstallationValues(settings); draft = draft?.withInstallationValues(settings); moreDraft = null; pendingRebuild = emptySet() }
    // Closing the main screen also drops any open More draft and its rebuild choices.
    private fun cancel() { if (draft == null) throw PlayerSettingsCommandException("SETTINGS_NOT_OPEN", "A Settings draft must be open"); draft = null; moreDraft = null; pendingRebuild = emptySet() }
    private fun cancelMore() { requireMoreDraft(); moreDraft = null; pendingRebuild = emptySet() }
    // Copies the seven installation fields from source, keeping the receiver's theme, long press,
    // auto search and leading-article values.
    private fun PlayerSettings.withInstallationValues(source: PlayerSettings) = copy(diagonal = source.diagonal, dataLocation = source.dataLocation, dimBacklight = source.dimBacklight, replayGainMode = source.replayGainMode, replayGainTarget = source.replayGainTarget, calibrationPpiX = source.calibrationPpiX, calibrationPpiY = source.calibrationPpiY)
}
