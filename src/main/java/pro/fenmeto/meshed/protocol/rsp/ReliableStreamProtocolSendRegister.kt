/*
 * Sends a message for a caller suspended on a continuation. It registers the message and
 * continuation with the retransmission manager, transmits the message, then attaches a handler so
 * that cancelling the caller clears that id's pending entries.
 */
package pro.fenmeto.meshed.protocol.rsp

import kotlinx.coroutines.CancellableContinuation

internal class ReliableStreamProtocolSendRegister(
    private val protocol: ReliableStreamProtocol,
    private val message: RspMessage,
    private val continuation: CancellableContinuation<Unit>,
    private val id: String,
) {
    suspend operator fun invoke() {
        protocol.retransmissionManager.registerPending(message, continuation)

        // Send the message
        protocol.transmit(message)

        // Handle cancellation
        continuation.invokeOnCancellation(ReliableStreamProtocolSendFailure(protocol, id))
    }
}
