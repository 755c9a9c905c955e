package pro.fenmeto.meshed.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manager for handling file transfers over the mesh network.
 *
 * @property deviceId Local device ID for file ID generation
 * @property chunkSize Size of each chunk in bytes (default: 1024)
 * @property maxConcurrentTransfers Maximum number of concurrent transfers
 * @property maxRetries Maximum number of retry attempts per chunk
 * @property retryIntervalMs Interval between retry attempts in milliseconds
 * @property onSend Called when chunk data needs to be sent to a device
 */
class FileTransferManager(
    private val deviceId: String?,
    private val chunkSize: Int = 1024,
    private val maxConcurrentTransfers: Int = 5,
    private val maxRetries: Int = 3,
    private val retryIntervalMs: Long = 5000,
    private val onSend: (data: ByteArray, destination: String) -> Unit
) {
    companion object {
        private const val MSG_TYPE_METADATA: Byte = 0x01
        private const val MSG_TYPE_CHUNK: Byte = 0x02
        private const val MSG_TYPE_ACK: Byte = 0x03
    }

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val mutex = Mutex()

    private val outgoingTransfers = mutableMapOf<String, OutgoingTransfer>()
    private val incomingTransfers = mutableMapOf<String, IncomingTransfer>()

    private var transferCounter = 0
    private var retryJob: Job? = null

    /** Callback invoked when a file has been fully received */
    var onFileReceived: ((metadata: FileMetadata, data: ByteArray) -> Unit)? = null

    /** Callback invoked when transfer progress updates */
    var onProgress: ((fileId: String, progress: TransferProgress) -> Unit)? = null

    init {
        startRetryTimer()
    }

    private fun startRetryTimer() {
        retryJob = scope.launch {
            while (isActive) {
                delay(retryIntervalMs)
                processRetries()
            }
        }
    }

    /**
     * Dispose of the manager and cancel all transfers.
     */
    fun dispose() {
        retryJob?.cancel()
        scope.cancel()
        // Cancel all pending transfers with exception
        CoroutineScope(Dispatchers.Default).launch {
            mutex.withLock {
                outgoingTransfers.values.forEach { it.fail(FileTransferError.Disposed) }
                outgoingTransfers.clear()
                incomingTransfers.clear()
            }
        }
    }

    /**
     * Send a file to a destination device.
     *
     * @param destination Target device ID
     * @param fileName Name of the file
     * @param data File content
     * @param mimeType Optional MIME type
     * @param checksum Optional checksum for verification
     * @return Suspends until the file transfer is complete (or cancelled)
     * @throws FileTransferError if transfer limit reached, the transfer is cancelled or a chunk
     *   stays unacknowledged after its retries
     */
    suspend fun sendFile(
        destination: String?,
        fileName: String?,
        data: ByteArray,
        mimeType: String? = null,
        checksum: String? = null
    ) {
        mutex.lock()
        // Suspend until transfer completes
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                if (outgoingTransfers.size >= maxConcurrentTransfers) {
                    throw FileTransferError.MaxTransfersReached
                }

                val fileId = "$deviceId-file-${++transferCounter}"
                val totalChunks = (data.size + chunkSize - 1) / chunkSize

                val metadata = FileMetadata(
                    fileId = fileId,
                    fileName = fileName,
                    fileSize = data.size,
                    mimeType = mimeType,
                    chunkSize = chunkSize,
                    totalChunks = totalChunks,
                    checksum = checksum,
                    createdAt = System.currentTimeMillis()
                )

                val transfer = OutgoingTransfer(metadata, data, destination, maxRetries, continuation)
                outgoingTransfers[fileId] = transfer
                transfer.status = TransferStatus.IN_PROGRESS

                // Send metadata first
                sendMetadata(metadata, destination)

                // Send chunks
                sendPendingChunks(transfer)

                // An empty file has no chunks to acknowledge
                if (totalChunks == 0) {
                    transfer.status = TransferStatus.COMPLETED
                    outgoingTransfers.remove(fileId)
                    transfer.complete()
                }

                continuation.invokeOnCancellation {
                    // Clean up if coroutine is cancelled
                    scope.launch {
                        handleCancellation(fileId)
                    }
                }
            } finally {
                // Release the lock before suspending so that ACKs and cancellations can be handled
                mutex.unlock()
            }
        }
    }

    private fun sendMetadata(metadata: FileMetadata, destination: String?) {
        val message = byteArrayOf(MSG_TYPE_METADATA) + metadata.encode()
        onSend(message, destination ?: "")
    }

    private fun sendPendingChunks(transfer: OutgoingTransfer) {
        for (i in 0 until transfer.metadata.totalChunks) {
            if (transfer.chunkStatuses[i] == ChunkStatus.PENDING) {
                sendChunk(transfer, i)
            }
        }
    }

    private fun sendChunk(transfer: OutgoingTransfer, index: Int) {
        val metadata = transfer.metadata
        val data = transfer.data

        val start = index * metadata.chunkSize
        val end = minOf(start + metadata.chunkSize, data.size)
        val chunkData = data.copyOfRange(start, end)
        val isLast = index == metadata.totalChunks - 1

        val chunk = FileChunk(metadata.fileId, index, chunkData, isLast)

        transfer.setChunkStatus(index, ChunkStatus.SENT)
        onSend(chunk.encode(), transfer.destination ?: "")
    }

    private suspend fun handleCancellation(fileId: String) = mutex.withLock {
        // Transfer may have already been completed
        outgoingTransfers.remove(fileId)
    }

    /**
     * Process incoming data from the mesh network.
     *
     * @param data Received raw data
     * @param senderId ID of the sending device
     */
    suspend fun processIncoming(data: ByteArray, senderId: String?) {
        if (data.isEmpty()) return

        val msgType = data[0]

        when (msgType) {
            MSG_TYPE_METADATA -> handleMetadata(data.drop(1).toByteArray(), senderId)
            MSG_TYPE_CHUNK -> handleChunk(data, senderId)
            MSG_TYPE_ACK -> handleAck(data)
        }
    }

    private suspend fun handleMetadata(data: ByteArray, senderId: String?) = mutex.withLock {
        val metadata = FileMetadata.decode(data) ?: return@withLock
        if (!isConsistent(metadata)) return@withLock
        val fileId = metadata.fileId
        if (fileId != null) {
            // An empty file has no chunks to wait for
            if (metadata.totalChunks == 0) {
                onFileReceived?.invoke(metadata, ByteArray(0))
                return@withLock
            }
            val transfer = IncomingTransfer(metadata, senderId)
            incomingTransfers[fileId] = transfer
        }
    }

    private suspend fun handleChunk(data: ByteArray, senderId: String?) = mutex.withLock {
        val chunk = FileChunk.decode(data) ?: return@withLock
        val transfer = incomingTransfers[chunk.fileId]
        if (transfer == null) {
            // The metadata was lost: the chunk is refused, so that the sender sends the metadata again
            if (senderId != null) onSend(ChunkAck(chunk.fileId, chunk.chunkIndex, false).encode(), senderId)
            return@withLock
        }
        if (senderId == null || transfer.source != senderId) return@withLock
        if (chunk.chunkIndex < 0 || chunk.chunkIndex >= transfer.metadata.totalChunks) return@withLock
        if (chunk.data.size > transfer.metadata.chunkSize) return@withLock

        transfer.addChunk(chunk.chunkIndex, chunk.data)

        // Send ACK
        val ack = ChunkAck(chunk.fileId, chunk.chunkIndex, true)
        onSend(ack.encode(), senderId)

        // Notify progress
        notifyIncomingProgress(transfer)

        // Check if complete
        if (transfer.isComplete()) {
            transfer.status = TransferStatus.COMPLETED
            val assembledData = transfer.assembleFile()

            if (assembledData != null) {
                onFileReceived?.invoke(transfer.metadata, assembledData)
            }

            incomingTransfers.remove(chunk.fileId)
        }
    }

    private suspend fun handleAck(data: ByteArray) = mutex.withLock {
        val ack = ChunkAck.decode(data) ?: return@withLock
        val transfer = outgoingTransfers[ack.fileId] ?: return@withLock
        if (ack.chunkIndex !in transfer.chunkStatuses.indices) return@withLock

        if (ack.success) {
            transfer.setChunkStatus(ack.chunkIndex, ChunkStatus.ACKNOWLEDGED)
            notifyOutgoingProgress(transfer)

            // Check if complete
            if (transfer.isComplete) {
                transfer.status = TransferStatus.COMPLETED
                outgoingTransfers.remove(ack.fileId)
                transfer.complete()
            }
        } else {
            // Mark as failed for retry
            transfer.setChunkStatus(ack.chunkIndex, ChunkStatus.FAILED)
        }
    }

    private fun isConsistent(metadata: FileMetadata): Boolean {
        if (metadata.fileSize < 0 || metadata.chunkSize <= 0 || metadata.totalChunks < 0) return false
        val expectedChunks = (metadata.fileSize.toLong() + metadata.chunkSize - 1) / metadata.chunkSize
        return metadata.totalChunks.toLong() == expectedChunks
    }

    private fun notifyIncomingProgress(transfer: IncomingTransfer) {
        val fileId = transfer.metadata.fileId ?: return
        val progress = TransferProgress(
            fileId = fileId,
            totalChunks = transfer.metadata.totalChunks,
            completedChunks = transfer.getCompletedChunks(),
            bytesTransferred = transfer.getCompletedChunks() * transfer.metadata.chunkSize,
            totalBytes = transfer.metadata.fileSize,
            status = transfer.status,
            progressPercent = transfer.getProgress()
        )
        onProgress?.invoke(fileId, progress)
    }

    private fun notifyOutgoingProgress(transfer: OutgoingTransfer) {
        val fileId = transfer.metadata.fileId ?: return
        val progress = TransferProgress(
            fileId = fileId,
            totalChunks = transfer.metadata.totalChunks,
            completedChunks = transfer.completedChunks,
            bytesTransferred = transfer.completedChunks * transfer.metadata.chunkSize,
            totalBytes = transfer.metadata.fileSize,
            status = transfer.status,
            progressPercent = transfer.progress
        )
        onProgress?.invoke(fileId, progress)
    }

    private suspend fun processRetries() = mutex.withLock {
        for (transfer in outgoingTransfers.values.toList()) {
            if (transfer.status == TransferStatus.IN_PROGRESS) {
                // A refused chunk while none is acknowledged means the receiver lacks the metadata
                if (transfer.completedChunks == 0 && ChunkStatus.FAILED in transfer.chunkStatuses) {
                    sendMetadata(transfer.metadata, transfer.destination)
                }
                for (i in transfer.chunkStatuses.indices) {
                    when (transfer.chunkStatuses[i]) {
                        ChunkStatus.FAILED, ChunkStatus.SENT -> {
                            // Check if we should retry
                            if (transfer.retriesRemaining[i] > 0) {
                                transfer.decrementRetries(i)
                                transfer.setChunkStatus(i, ChunkStatus.PENDING)
                                sendChunk(transfer, i)
                            } else if (transfer.status == TransferStatus.IN_PROGRESS) {
                                // Retries have run out: the send fails instead of waiting for ever
                                transfer.status = TransferStatus.FAILED
                                outgoingTransfers.remove(transfer.metadata.fileId)
                                transfer.fail(FileTransferError.RetriesExhausted)
                                break
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Cancel a transfer by file ID.
     */
    suspend fun cancelTransfer(fileId: String?) = mutex.withLock {
        outgoingTransfers.remove(fileId)?.let {
            it.status = TransferStatus.CANCELLED
            it.fail(FileTransferError.TransferCancelled)
        }
        incomingTransfers.remove(fileId)?.let {
            it.status = TransferStatus.CANCELLED
        }
    }

    /**
     * Get the progress of a transfer.
     */
    suspend fun getProgress(fileId: String?): TransferProgress? = mutex.withLock {
        outgoingTransfers[fileId]?.let { transfer ->
            return@withLock TransferProgress(
                fileId = fileId,
                totalChunks = transfer.metadata.totalChunks,
                completedChunks = transfer.completedChunks,
                bytesTransferred = transfer.completedChunks * transfer.metadata.chunkSize,
                totalBytes = transfer.metadata.fileSize,
                status = transfer.status,
                progressPercent = transfer.progress
            )
        }
        incomingTransfers[fileId]?.let { transfer ->
            return@withLock TransferProgress(
                fileId = fileId,
                totalChunks = transfer.metadata.totalChunks,
                completedChunks = transfer.getCompletedChunks(),
                bytesTransferred = transfer.getCompletedChunks() * transfer.metadata.chunkSize,
                totalBytes = transfer.metadata.fileSize,
                status = transfer.status,
                progressPercent = transfer.getProgress()
            )
        }
        null
    }

    /**
     * Get list of active transfer IDs.
     */
    suspend fun getActiveTransferIds(): List<String> = mutex.withLock {
        outgoingTransfers.keys.toList() + incomingTransfers.keys.toList()
    }

    /**
     * Get number of active transfers.
     */
    fun getActiveTransferCount(): Int =
        outgoingTransfers.size + incomingTransfers.size
}
