/*
 * Binds PlayerStateSession.close to a receiver as a no-argument function value.
 */
package link.roadio.riff.player.storage

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayerStateClose(
	receiver: Any,
) : FunctionReferenceImpl(0, receiver, PlayerStateSession::class.java, "close", "close()V", 0), Function0<Unit> {
	override fun invoke() {
		(this.receiver as PlayerStateSession).close()
	}
}
