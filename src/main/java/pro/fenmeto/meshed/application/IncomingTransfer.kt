/*
 * Collects the chunks of one incoming file by index and rebuilds the file once all totalChunks are
 * held. Every read or write of the chunk map goes through one private lock.
 */
package pro.fenmeto.meshed.application

/**
 * Tracks an incoming file transfer.
 */
class IncomingTransfer(
    val metadata: FileMetadata,
    val source: String?
) {
    private val lock = Any()
    val receivedChunks: MutableMap<Int, ByteArray> = mutableMapOf()
    var status: TransferStatus = TransferStatus.IN_PROGRESS
    var startedAt = System.currentTimeMillis()

    fun getCompletedChunks(): Int = synchronized(lock) { receivedChunks.size }

    fun getProgress(): Double {
        return if (metadata.totalChunks > 0) {
            getCompletedChunks().toDouble() / metadata.totalChunks
        } else 0.0
    }

    fun isComplete(): Boolean = getCompletedChunks() == metadata.totalChunks

    /**
     * Re-sending an index replaces its bytes, so the map size counts distinct indices.
     */
    fun addChunk(index: Int, data: ByteArray) = synchronized(lock) {
        receivedChunks[index] = data
    }

    fun assembleFile(): ByteArray? {
        return synchronized(lock) {
            // isComplete takes the same lock again, which a JVM monitor allows for the thread
            // already holding it.
            if (!isComplete()) return null

            val result = mutableListOf<Byte>()
            for (i in 0 until metadata.totalChunks) {
                // Chunks are joined in order 0, 1, 2 and so on, and any gap yields null rather
                // than a partial file.
                val chunk = receivedChunks[i] ?: return null
                result.addAll(chunk.toList())
            }
            result.toByteArray()
        }
    }
}
