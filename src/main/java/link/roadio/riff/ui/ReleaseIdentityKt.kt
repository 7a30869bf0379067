/*
 * Supplies the release-identity constants and decides whether back presses are handled in-app,
 * which is true on every screen except MAIN.
 */
@file:JvmName("ReleaseIdentityKt")

package link.roadio.riff.ui

import java.time.format.DateTimeFormatter

internal const val NON_FINAL_LIFETIME_MONTHS = 3L

internal val OVERLAY_DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyMMdd")

internal val AGE_WARNING_CHANNELS = setOf(
    ReleaseChannel.DEBUG,
    ReleaseChannel.TEST,
    ReleaseChannel.ALPHA,
    ReleaseChannel.BETA,
)

internal fun shouldHandleBackInApp(screen: PlayerScreen): Boolean = screen != PlayerScreen.MAIN
