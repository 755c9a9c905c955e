package pro.fenmeto.meshed.application

/**
 * Errors for file transfer operations.
 */
sealed class FileTransferError : Exception() {
    /**
     * Maximum concurrent transfers reached.
     */
    object MaxTransfersReached : FileTransferError()

    /**
     * Transfer was cancelled.
     */
    object TransferCancelled : FileTransferError()

    /**
     * Service has been disposed.
     */
    object Disposed : FileTransferError()

    /**
     * A chunk stayed unacknowledged after all retries.
     */
    object RetriesExhausted : FileTransferError()
}
