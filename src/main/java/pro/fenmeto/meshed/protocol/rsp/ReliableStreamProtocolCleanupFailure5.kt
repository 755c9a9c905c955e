/*
 * Suspending callable that runs the protocol's cleanupAfterFailure for one message id.
 */
package pro.fenmeto.meshed.protocol.rsp

internal class ReliableStreamProtocolCleanupFailure5(
    private val protocol: ReliableStreamProtocol,
    private val messageId: String,
) {
    suspend operator fun invoke() {
        protocol.cleanupAfterFailure(messageId)
    }
}
