/*
 * Tracks the sending side of one file: a status and a retry budget per chunk, and the suspended
 * caller waiting for the end. Progress counts only ACKNOWLEDGED chunks, and complete or fail
 * resumes the caller exactly once.
 */
package pro.fenmeto.meshed.application

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Tracks an outgoing file transfer.
 */
class OutgoingTransfer(
    val metadata: FileMetadata,
    val data: ByteArray,
    val destination: String?,
    maxRetries: Int,
    private val continuation: Continuation<Unit>
) {
    private val lock = Any()
    /**
     * One slot per chunk, and each slot stays PENDING until setChunkStatus changes it.
     */
    val chunkStatuses: MutableList<ChunkStatus> = MutableList(metadata.totalChunks) {
        ChunkStatus.PENDING
    }
    var status: TransferStatus = TransferStatus.PENDING
    var startedAt: Long = System.currentTimeMillis()
    /**
     * Retries left for each chunk, as maxRetries is documented on FileTransferManager.
     */
    val retriesRemaining: MutableList<Int> = MutableList(metadata.totalChunks) { maxRetries }
    private var isCompleted = false

    val completedChunks: Int
        get() = synchronized(lock) {
            chunkStatuses.count { it == ChunkStatus.ACKNOWLEDGED }
        }

    val progress: Double
        get() = if (metadata.totalChunks > 0) {
            // For example, 3 of 4 chunks acknowledged gives 0.75, and zero chunks gives 0.0
            // instead of dividing by zero.
            completedChunks.toDouble() / metadata.totalChunks
        } else 0.0

    val isComplete: Boolean
        get() = completedChunks == metadata.totalChunks

    fun setChunkStatus(index: Int, status: ChunkStatus) = synchronized(lock) {
        if (index in chunkStatuses.indices) {
            chunkStatuses[index] = status
        }
    }

    fun decrementRetries(index: Int): Int {
        return synchronized(lock) {
            // Returns the count after decrementing, so a budget of 3 returns 2 on the first call.
            retriesRemaining[index]--
            retriesRemaining[index]
        }
    }

    fun complete() {
        synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
        }
        // Resumed after leaving the lock. The flag set above makes any later complete or fail a
        // no-op, since a continuation may be resumed only once.
        continuation.resume(Unit)
    }

    fun fail(error: FileTransferError) {
        synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
        }
        continuation.resumeWithException(error)
    }
}
