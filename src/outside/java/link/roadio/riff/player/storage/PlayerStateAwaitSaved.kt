/*
 * Binds PlayerStateSession.awaitSaved to a receiver, so callers can pass it as a no-argument
 * function.
 */
package link.roadio.riff.player.storage

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayerStateAwaitSaved(
	receiver: Any,
) : FunctionReferenceImpl(0, receiver, PlayerStateSession::class.java, "awaitSaved", "awaitSaved()V", 0), Function0<Unit> {
	override fun invoke() {
		(this.receiver as PlayerStateSession).awaitSaved()
	}
}
