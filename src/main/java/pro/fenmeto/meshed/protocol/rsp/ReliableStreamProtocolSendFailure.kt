/*
 * Cancellation callback for one message id: since the callback cannot suspend, it launches the
 * suspending cleanup on the protocol's scope and ignores the cause.
 */
package pro.fenmeto.meshed.protocol.rsp

import kotlinx.coroutines.launch

internal class ReliableStreamProtocolSendFailure(
    private val protocol: ReliableStreamProtocol,
    private val id: String,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        protocol.scope.launch {
            ReliableStreamProtocolSendCleanup(protocol, id).invoke()
        }
    }
}
