package pro.fenmeto.meshed.application

/**
 * Progress information for a file transfer.
 */
data class TransferProgress(
    val fileId: String?,
    val totalChunks: Int,
    val completedChunks: Int,
    val bytesTransferred: Int,
    val totalBytes: Int,
    val status: TransferStatus,
    val progressPercent: Double,
    val estimatedRemainingMs: Long? = null,
)
