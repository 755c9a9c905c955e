/*
 * Sends a file chunk by chunk, reading each piece at its own offset, pacing the sends, and
 * signalling completion only while the transfer is still active.
 */
package pro.fenmeto.meshed.application.filetransfer

import java.io.RandomAccessFile
import kotlinx.coroutines.delay

internal suspend fun FileTransfer.sendChunks(activeTransfer: FileTransfer.ActiveTransfer, transferId: String) {
    try {
        RandomAccessFile(activeTransfer.file, "r").use { raf ->
            val buffer = ByteArray(chunkSize)

            for (chunkIndex in 0 until activeTransfer.totalChunks) {
                if (activeTransfer.state != FileTransfer.TransferState.ACTIVE) {
                    break
                }

                // Long arithmetic keeps offsets past 2 GB from overflowing; with a chunk size of
                // 1000, chunk 2 starts at byte 2000.
                raf.seek(chunkIndex.toLong() * chunkSize)
                val bytesRead = raf.read(buffer)
                // The final chunk may be short, so only the bytes actually read are sent.
                val chunkData = buffer.copyOfRange(0, bytesRead)

                sendChunk(transferId, chunkIndex, chunkData)

                delay(100)
            }

            if (activeTransfer.state == FileTransfer.TransferState.ACTIVE) {
                sendTransferComplete(transferId)
            }
        }
    } catch (e: Exception) {
        handleTransferError(transferId, "Failed to send file: ${e.message}")
    }
}
