/*
 * Removes one message id's pending retransmission entry and its pending acknowledgment entry from
 * the protocol's two managers.
 */
package pro.fenmeto.meshed.protocol.rsp

internal class ReliableStreamProtocolSendCleanup(
    private val protocol: ReliableStreamProtocol,
    private val id: String,
) {
    suspend operator fun invoke() {
        protocol.retransmissionManager.removePending(id)
        protocol.acknowledgmentManager.removePendingAck(id)
    }
}
