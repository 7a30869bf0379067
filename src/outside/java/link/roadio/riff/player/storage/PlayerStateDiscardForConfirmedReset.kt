/*
 * Binds PlayerStateSession.discardForConfirmedReset to a receiver as a no-argument function; the
 * name and signature passed up identify the target method.
 */
package link.roadio.riff.player.storage

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayerStateDiscardForConfirmedReset(
	receiver: Any,
) : FunctionReferenceImpl(0, receiver, PlayerStateSession::class.java, "discardForConfirmedReset", "discardForConfirmedReset()V", 0), Function0<Unit> {
	override fun invoke() {
		(this.receiver as PlayerStateSession).discardForConfirmedReset()
	}
}
