/*
 * Binds PlayerStateSession.wake to a receiver as a no-argument function.
 */
package link.roadio.riff.player.storage

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayerStateWake(
	receiver: Any,
) : FunctionReferenceImpl(0, receiver, PlayerStateSession::class.java, "wake", "wake()V", 0), Function0<Unit> {
	/**
	 * A receiver of any other type throws ClassCastException here.
	 */
	override fun invoke() {
		(this.receiver as PlayerStateSession).wake()
	}
}
