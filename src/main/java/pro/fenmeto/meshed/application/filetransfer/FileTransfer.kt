/*
 * Sends and receives files over the mesh Router by cutting them into fixed-size chunks, with each
 * transfer kept in a shared concurrent map under its transfer ID. On the sending side, sendFile
 * records a PENDING transfer and sends a request. When the peer's accept arrives, a background
 * coroutine streams chunks until the file ends or the state leaves ACTIVE, and then sends a
 * completion message. On the receiving side, accepting creates a local entry, and each chunk is
 * written at its index offset and acknowledged. On completion, a SHA-256 checksum of the file is
 * compared with the sender's. Every state change publishes a progress snapshot on a per-transfer
 * replaying flow.
 */
package pro.fenmeto.meshed.application.filetransfer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.Router

/**
 * Main API for file transfer functionality.
 *
 * Provides sending and receiving of files over the mesh network
 * with chunking, resume, and integrity checking.
 */
class FileTransfer(
    private val router: Router,
    private val deviceId: String?,
    private val chunkSize: Int = 4096, // 4 KB chunks
    // Sends bytes to a device ID, e.g. MeshNetwork.sendMessage; used instead of the router where given
    private val onSend: ((ByteArray, String) -> Unit)? = null,
    // Folder that auto-accepted transfers are saved in
    private val saveDir: File = File("downloads")
) {
    /**
     * State of a file transfer
     */
    enum class TransferState {
        PENDING,      // Waiting for recipient to accept
        ACTIVE,       // Transferring chunks
        PAUSED,       // Temporarily paused
        COMPLETED,    // Successfully completed
        FAILED,       // Transfer failed
        CANCELLED     // Transfer cancelled by user
    }

    /**
     * Progress information for an active transfer
     */
    data class TransferProgress(
        val transferId: String?,
        val bytesTransferred: Long,
        val totalBytes: Long,
        val chunksTransferred: Int,
        val totalChunks: Int,
        val state: TransferState,
        val errorMessage: String? = null
    ) {
        /**
         * The multiply comes before the divide so small ratios are not truncated to zero: 2048 of
         * 10000 bytes gives 204800 / 10000 = 20. An empty file (totalBytes 0) reports 0 instead of
         * dividing by zero.
         */
        val percentage: Int
            get() = if (totalBytes > 0) ((bytesTransferred * 100) / totalBytes).toInt() else 0
    }

    /**
     * Metadata about a transfer
     */
    data class TransferMetadata(
        val transferId: String?,
        val fileName: String?,
        val fileSize: Long,
        val checksum: String?,
        val senderId: String?,
        val recipientId: String?
    )

    /**
     * Internal state of an active transfer
     */
    private data class ActiveTransfer(
        val metadata: TransferMetadata,
        var state: TransferState,
        var bytesTransferred: Long = 0L,
        var chunksTransferred: Int = 0,
        val totalChunks: Int,
        val file: File,
        val progressFlow: MutableSharedFlow<TransferProgress>,
        val receivedChunks: MutableSet<Int> = mutableSetOf()
    )

    // Active transfers indexed by transfer ID
    private val transfers = ConcurrentHashMap<String, ActiveTransfer>()

    // Chunk-sending loop of each outgoing transfer, indexed by transfer ID
    private val sendJobs = ConcurrentHashMap<String, Job>()

    /**
     * The SupervisorJob keeps a failure in one chunk-sending coroutine from cancelling the others,
     * and the IO dispatcher suits the blocking file reads. Only shutdown cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Sends a file to a recipient.
     *
     * @param file The file to send
     * @param recipientId The recipient's device ID
     * @return Transfer ID for tracking progress
     */
    suspend fun sendFile(file: File, recipientId: String?): String {
        /**
         * Preconditions throw IllegalArgumentException before any transfer state is registered or
         * any message is sent.
         */
        require(file.exists()) { "File does not exist: ${file.absolutePath}" }
        require(file.canRead()) { "Cannot read file: ${file.absolutePath}" }

        /**
         * The ID mixes in the current time, so sending the same file to the same recipient twice
         * normally gets two different IDs.
         */
        val transferId = generateTransferId(file.name, recipientId)
        /**
         * The whole file is read once here to hash it before any chunk goes out; the receiver
         * compares its own hash against this value.
         */
        val checksum = calculateChecksum(file)

        val metadata = TransferMetadata(
            transferId = transferId,
            fileName = file.name,
            fileSize = file.length(),
            checksum = checksum,
            senderId = deviceId,
            recipientId = recipientId
        )

        /**
         * Ceiling division: 10000 bytes with 4096-byte chunks gives (10000 + 4095) / 4096 = 3
         * chunks, and an empty file gives 0.
         */
        val totalChunks = ((file.length() + chunkSize - 1) / chunkSize).toInt()
        /**
         * replay = 1 lets a collector that subscribes late still see the latest snapshot; the extra
         * buffer keeps tryEmit from dropping a snapshot while a subscriber lags.
         */
        val progressFlow = MutableSharedFlow<TransferProgress>(replay = 1, extraBufferCapacity = 64)

        val transfer = ActiveTransfer(
            metadata = metadata,
            state = TransferState.PENDING,
            totalChunks = totalChunks,
            file = file,
            progressFlow = progressFlow
        )

        /**
         * The entry is registered before the request is routed, so an accept that comes back
         * quickly can find it.
         */
        transfers[transferId] = transfer

        // Send transfer request
        sendTransferRequest(metadata)

        // Emit initial progress
        emitProgress(transfer)

        /**
         * Returns as soon as the request is routed; chunks are sent only after a TRANSFER_ACCEPT
         * reaches handleIncomingMessage.
         */
        return transferId
    }

    /**
     * Sends a transfer request message
     */
    private suspend fun sendTransferRequest(metadata: TransferMetadata) {
        val message = createMessage(
            MessageType.TRANSFER_REQUEST,
            metadata
        )
        sendMessage(message, metadata.recipientId)
    }

    /**
     * Starts sending chunks for an active transfer
     * Called when recipient sends TRANSFER_ACCEPT
     */
    private suspend fun startSendingChunks(transferId: String?) {
        // Unknown or already removed IDs are ignored.
        val transfer = transfers[transferId] ?: return

        // Launched in the shared scope so the caller returns at once while the loop runs on the IO
        // dispatcher.
        // A loop still running for this transfer is stopped first, so only one loop sends.
        sendJobs.remove(transferId.orEmpty())?.cancelAndJoin()
        sendJobs[transferId.orEmpty()] = scope.launch { sendChunks(transfer, transferId.orEmpty()) }
    }

    /**
     * Sends a file chunk by chunk, reading each piece at its own offset, pacing the sends, and
     * signalling completion only while the transfer is still active. A resumed transfer goes on
     * from the first chunk not yet sent.
     */
    private suspend fun sendChunks(activeTransfer: ActiveTransfer, transferId: String) {
        try {
            RandomAccessFile(activeTransfer.file, "r").use { raf ->
                val buffer = ByteArray(chunkSize)

                for (chunkIndex in activeTransfer.chunksTransferred until activeTransfer.totalChunks) {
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleTransferError(transferId, "Failed to send file: ${e.message}")
        }
    }

    /**
     * Sends a single chunk of data
     */
    private suspend fun sendChunk(transferId: String?, chunkIndex: Int, data: ByteArray) {
        // Progress counts a chunk once it has been handed to the router, not when its
        // acknowledgement arrives.
        val transfer = transfers[transferId] ?: return
        val chunkMessage = ChunkMessage(transferId, chunkIndex, data)

        val message = createMessage(
            MessageType.CHUNK_DATA,
            chunkMessage
        )

        sendMessage(message, transfer.metadata.recipientId)

        // Update progress
        transfer.bytesTransferred += data.size
        transfer.chunksTransferred++
        emitProgress(transfer)
    }

    /**
     * Sends transfer completion message
     */
    private suspend fun sendTransferComplete(transferId: String?) {
        val transfer = transfers[transferId] ?: return
        // The sender marks itself COMPLETED before notifying the peer; the receiver sets its own
        // state only after its checksum check.
        transfer.state = TransferState.COMPLETED
        emitProgress(transfer)

        // A null transfer ID is sent as an empty string.
        val message = createMessage(
            MessageType.TRANSFER_COMPLETE,
            transferId ?: ""
        )
        sendMessage(message, transfer.metadata.recipientId)
    }

    /**
     * Handles incoming transfer-related messages
     */
    suspend fun handleIncomingMessage(packet: Packet) {
        // The decoded message type picks the handler, and packet.source is passed on as the peer's
        // ID.
        val message = deserializeMessage(packet.payload)

        when (message.type) {
            MessageType.TRANSFER_REQUEST -> handleTransferRequest(message, packet.source)
            MessageType.TRANSFER_ACCEPT -> handleTransferAccept(message, packet.source)
            MessageType.TRANSFER_REJECT -> handleTransferReject(message, packet.source)
            MessageType.CHUNK_DATA -> handleChunkData(message, packet.source)
            MessageType.CHUNK_ACK -> handleChunkAck(message, packet.source)
            MessageType.TRANSFER_COMPLETE -> handleTransferComplete(message, packet.source)
            MessageType.TRANSFER_VERIFY -> handleTransferVerify(message, packet.source)
            MessageType.TRANSFER_PAUSE -> handleTransferPause(message, packet.source)
            MessageType.TRANSFER_RESUME -> handleTransferResume(message, packet.source)
            MessageType.TRANSFER_CANCEL -> handleTransferCancel(message, packet.source)
        }
    }

    /**
     * Handles incoming transfer request
     */
    private suspend fun handleTransferRequest(message: TransferMessage, senderId: String?) {
        // Requests without metadata are dropped.
        val metadata = message.metadata ?: return

        // Auto-accept all transfers into the save directory
        acceptTransfer(metadata)
    }

    /**
     * Accepts an incoming file transfer
     */
    suspend fun acceptTransfer(metadata: TransferMetadata, saveDir: File = this.saveDir) {
        // The default directory is the one given to the constructor and is created if missing.
        saveDir.mkdirs()
        val file = File(saveDir, metadata.fileName)
        // Both paths are canonicalised, so a name such as "../x" or an absolute path that resolves
        // outside saveDir is rejected, as is a name that resolves to saveDir itself.
        if (!isInsideDirectory(file, saveDir)) {
            rejectTransfer(metadata, "Invalid file name")
            return
        }
        // Any earlier file of the same name is emptied, and the file exists even if no chunk comes.
        RandomAccessFile(file, "rw").use { it.setLength(0) }

        // The receiver derives the chunk count from the announced size with the same ceiling
        // division, so both sides must use the same chunkSize for the counts and offsets to agree.
        val totalChunks = ((metadata.fileSize + chunkSize - 1) / chunkSize).toInt()
        val progressFlow = MutableSharedFlow<TransferProgress>(replay = 1, extraBufferCapacity = 64)

        // The receiver starts directly in ACTIVE, skipping PENDING.
        val transfer = ActiveTransfer(
            metadata = metadata,
            state = TransferState.ACTIVE,
            totalChunks = totalChunks,
            file = file,
            progressFlow = progressFlow
        )

        // A null transfer ID is stored under the empty string.
        transfers[metadata.transferId.orEmpty()] = transfer

        // Send acceptance
        val message = createMessage(MessageType.TRANSFER_ACCEPT, metadata.transferId.orEmpty())
        // The reply goes to the sender named in the metadata, not to the packet's source.
        sendMessage(message, metadata.senderId)

        emitProgress(transfer)
    }

    /**
     * Rejects an incoming file transfer
     */
    suspend fun rejectTransfer(metadata: TransferMetadata, reason: String? = "User rejected") {
        val message = createMessage(MessageType.TRANSFER_REJECT, metadata.transferId.orEmpty())
        sendMessage(message, metadata.senderId)
    }

    /**
     * Handles transfer acceptance
     */
    private suspend fun handleTransferAccept(message: TransferMessage, recipientId: String?) {
        // Transfers that are not known locally, such as a stray accept, are ignored.
        val transferId = message.transferId ?: return
        val transfer = transfers[transferId] ?: return

        // The state must be ACTIVE before startSendingChunks runs, because its loop exits at once
        // for any other state.
        transfer.state = TransferState.ACTIVE
        emitProgress(transfer)

        // Start sending chunks
        startSendingChunks(transferId)
    }

    /**
     * Handles transfer rejection
     */
    private suspend fun handleTransferReject(message: TransferMessage, recipientId: String?) {
        val transferId = message.transferId ?: return
        val transfer = transfers[transferId] ?: return

        // The entry stays in the map as FAILED, so its progress can still be read.
        transfer.state = TransferState.FAILED
        emitProgress(transfer)
    }

    /**
     * Handles incoming chunk data
     */
    private suspend fun handleChunkData(message: TransferMessage, senderId: String?) {
        val chunkMessage = message.chunkMessage ?: return
        // Chunks for transfers that are not known locally are dropped without an acknowledgement.
        val transfer = transfers[chunkMessage.transferId] ?: return
        // Chunks are taken only for incoming transfers, from their sender, and inside the file.
        if (transfer.metadata.senderId == deviceId || transfer.metadata.senderId != senderId) return
        if (chunkMessage.chunkIndex !in 0 until transfer.totalChunks ||
            chunkMessage.chunkIndex.toLong() * chunkSize + chunkMessage.data.size > transfer.metadata.fileSize) return

        // Write chunk to file
        val raf = RandomAccessFile(transfer.file, "rw")
        // The file is opened and closed for every chunk.
        raf.use {
            // The offset is index times chunkSize, so chunk 2 with 4096-byte chunks lands at byte
            // 8192 whatever order the chunks arrive in.
            it.seek(chunkMessage.chunkIndex.toLong() * chunkSize)
            it.write(chunkMessage.data)
        }

        // Update progress
        transfer.receivedChunks.add(chunkMessage.chunkIndex)
        // A repeated chunk index is stored only once in the set, but the byte and chunk counters
        // still grow for it.
        transfer.bytesTransferred += chunkMessage.data.size
        transfer.chunksTransferred++

        // Send ACK
        sendChunkAck(chunkMessage.transferId, chunkMessage.chunkIndex, senderId)

        emitProgress(transfer)
    }

    /**
     * Sends chunk acknowledgment
     */
    private suspend fun sendChunkAck(transferId: String?, chunkIndex: Int, recipientId: String?) {
        // The acknowledgement goes back to the packet's source, not to the metadata's sender.
        val ackMessage = ChunkAckMessage(transferId, chunkIndex)
        val message = createMessage(MessageType.CHUNK_ACK, ackMessage)
        sendMessage(message, recipientId)
    }

    /**
     * Handles chunk acknowledgment
     */
    private suspend fun handleChunkAck(message: TransferMessage, recipientId: String?) {
        // Acknowledgements are ignored
    }

    /**
     * Handles transfer completion
     */
    private suspend fun handleTransferComplete(message: TransferMessage, senderId: String?) {
        val transferId = message.transferId ?: return
        val transfer = transfers[transferId] ?: return

        // Verify checksum
        val calculatedChecksum = calculateChecksum(transfer.file)
        // The file on disk is hashed as it stands, so missing chunks or bytes beyond the announced
        // size make the digest differ from the sender's.
        if (calculatedChecksum == transfer.metadata.checksum) {
            transfer.state = TransferState.COMPLETED
            emitProgress(transfer)
        } else {
            // A mismatch goes through handleTransferError, which attaches the error text to the
            // progress snapshot.
            handleTransferError(transferId, "Checksum mismatch")
        }
    }

    /**
     * Handles transfer verification
     */
    private suspend fun handleTransferVerify(message: TransferMessage, peerId: String?) {
        // Verification messages are not handled
    }

    /**
     * Pauses an active transfer
     */
    suspend fun pauseTransfer(transferId: String?) {
        val transfer = transfers[transferId] ?: return
        // Only an ACTIVE transfer can be paused; any other state leaves everything unchanged and
        // sends nothing.
        if (transfer.state == TransferState.ACTIVE) {
            transfer.state = TransferState.PAUSED
            emitProgress(transfer)

            // Notify peer
            val message = createMessage(MessageType.TRANSFER_PAUSE, transferId ?: "")
            // The notice goes to the other party named in the metadata.
            sendMessage(message, peerOf(transfer))
        }
    }

    /**
     * Resumes a paused transfer
     */
    suspend fun resumeTransfer(transferId: String?) {
        val transfer = transfers[transferId] ?: return
        // Only a PAUSED transfer can be resumed; any other state is a no-op.
        if (transfer.state == TransferState.PAUSED) {
            transfer.state = TransferState.ACTIVE
            emitProgress(transfer)

            // Notify peer
            val message = createMessage(MessageType.TRANSFER_RESUME, transferId ?: "")
            sendMessage(message, peerOf(transfer))

            // Resume sending if we're the sender
            if (transfer.metadata.senderId == deviceId) {
                startSendingChunks(transferId)
            }
        }
    }

    /**
     * Cancels an active transfer
     */
    suspend fun cancelTransfer(transferId: String?) {
        val transfer = transfers[transferId] ?: return

        // Cancellation applies from any state, including COMPLETED. The entry is then removed, so
        // later messages for this ID are ignored and getTransferFlow returns null, while existing
        // collectors keep their flow.
        transfer.state = TransferState.CANCELLED
        emitProgress(transfer)

        // Notify peer
        val message = createMessage(MessageType.TRANSFER_CANCEL, transferId ?: "")
        sendMessage(message, peerOf(transfer))

        // Clean up
        transfers.remove(transferId)
    }

    /**
     * Handles transfer pause notification
     */
    private suspend fun handleTransferPause(message: TransferMessage, peerId: String?) {
        // A pause notice changes only the local state; the sending loop reads the state before
        // each chunk and stops by itself.
        val transferId = message.transferId ?: return
        val transfer = transfers[transferId] ?: return
        transfer.state = TransferState.PAUSED
        emitProgress(transfer)
    }

    /**
     * Handles transfer resume notification
     */
    private suspend fun handleTransferResume(message: TransferMessage, peerId: String?) {
        val transferId = message.transferId ?: return
        val transfer = transfers[transferId] ?: return
        val wasPaused = transfer.state == TransferState.PAUSED
        transfer.state = TransferState.ACTIVE
        emitProgress(transfer)
        // A sender whose loop stopped for the pause starts sending again
        if (wasPaused && transfer.metadata.senderId == deviceId) {
            startSendingChunks(transferId)
        }
    }

    /**
     * Handles transfer cancellation notification
     */
    private suspend fun handleTransferCancel(message: TransferMessage, peerId: String?) {
        val transferId = message.transferId ?: return
        val transfer = transfers[transferId] ?: return
        transfer.state = TransferState.CANCELLED
        emitProgress(transfer)
        // After removal, the sender's loop sees no entry and stops at its next check.
        transfers.remove(transferId)
    }

    /**
     * Observes progress of a transfer
     */
    fun getTransferFlow(transferId: String?): Flow<TransferProgress>? {
        // Returns a read-only view of the replaying flow, or null for an unknown or removed
        // transfer.
        return transfers[transferId]?.progressFlow?.asSharedFlow()
    }

    /**
     * Gets the current progress of a transfer
     */
    fun getTransferProgress(transferId: String?): TransferProgress? {
        // Builds a fresh snapshot from the current fields; it never carries an error message, even
        // after handleTransferError.
        val transfer = transfers[transferId] ?: return null
        return TransferProgress(
            transferId = transfer.metadata.transferId,
            bytesTransferred = transfer.bytesTransferred,
            totalBytes = transfer.metadata.fileSize,
            chunksTransferred = transfer.chunksTransferred,
            totalChunks = transfer.totalChunks,
            state = transfer.state
        )
    }

    /**
     * tryEmit does not suspend, so progress can be published from non-suspending code; its Boolean
     * result is not checked.
     */
    private fun emitProgress(transfer: ActiveTransfer) {
        transfer.progressFlow.tryEmit(
            TransferProgress(
                transferId = transfer.metadata.transferId,
                bytesTransferred = transfer.bytesTransferred,
                totalBytes = transfer.metadata.fileSize,
                chunksTransferred = transfer.chunksTransferred,
                totalChunks = transfer.totalChunks,
                state = transfer.state
            )
        )
    }

    /**
     * Same snapshot as emitProgress, but with the error text attached; only flow collectors see
     * that text.
     */
    private fun handleTransferError(transferId: String, errorMessage: String) {
        val transfer = transfers[transferId] ?: return
        transfer.state = TransferState.FAILED
        transfer.progressFlow.tryEmit(
            TransferProgress(
                transferId = transfer.metadata.transferId,
                bytesTransferred = transfer.bytesTransferred,
                totalBytes = transfer.metadata.fileSize,
                chunksTransferred = transfer.chunksTransferred,
                totalChunks = transfer.totalChunks,
                state = transfer.state,
                errorMessage = errorMessage
            )
        )
    }

    private fun peerOf(transfer: ActiveTransfer): String? =
        if (transfer.metadata.senderId == deviceId) transfer.metadata.recipientId else transfer.metadata.senderId

    private fun isInsideDirectory(file: File, dir: File): Boolean {
        // Canonical forms resolve "." and ".." segments and symbolic links before the comparison.
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // Path.startsWith compares whole name elements, so "downloads2/x" does not count as inside
        // "downloads".
        return target != base && target.toPath().startsWith(base.toPath())
    }

    /**
     * The file is streamed in 8 KB blocks so memory use stays flat regardless of file size. The
     * result is 64 lowercase hex characters.
     */
    private fun calculateChecksum(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
        // Each byte becomes two hex digits; a negative byte such as -1 formats as "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun generateTransferId(fileName: String?, recipientId: String?): String {
        val timestamp = System.currentTimeMillis()
        // Null parts become empty strings, so the joined text always has four dash-separated
        // fields.
        val combined = "${deviceId ?: ""}-${recipientId ?: ""}-${fileName ?: ""}-${timestamp}"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(combined.toByteArray())
        // Only the first 16 of the 32 hash bytes are kept, giving "transfer-" followed by 32 hex
        // characters.
        return "transfer-${hash.take(16).joinToString("") { "%02x".format(it) }}"
    }

    // Simple message wrapper for transfer protocol
    private data class TransferMessage(
        val type: MessageType,
        val transferId: String? = null,
        val metadata: TransferMetadata? = null,
        val chunkMessage: ChunkMessage? = null,
        val chunkAckMessage: ChunkAckMessage? = null
    )

    private enum class MessageType {
        TRANSFER_REQUEST,
        TRANSFER_ACCEPT,
        TRANSFER_REJECT,
        CHUNK_DATA,
        CHUNK_ACK,
        TRANSFER_COMPLETE,
        TRANSFER_VERIFY,
        TRANSFER_PAUSE,
        TRANSFER_RESUME,
        TRANSFER_CANCEL
    }

    private data class ChunkMessage(
        val transferId: String?,
        val chunkIndex: Int,
        val data: ByteArray
    )

    private data class ChunkAckMessage(
        val transferId: String?,
        val chunkIndex: Int
    )

    // A MessageType byte, then the transfer ID and the fields with DataOutputStream (null strings as "")
    private fun createMessage(type: MessageType, data: Any): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeByte(type.ordinal)
            when (data) {
                is TransferMetadata -> {
                    writeUTF(data.transferId ?: ""); writeUTF(data.fileName ?: ""); writeLong(data.fileSize)
                    writeUTF(data.checksum ?: ""); writeUTF(data.senderId ?: ""); writeUTF(data.recipientId ?: "")
                }
                is ChunkMessage -> { writeUTF(data.transferId ?: ""); writeInt(data.chunkIndex); writeInt(data.data.size); write(data.data) }
                is ChunkAckMessage -> { writeUTF(data.transferId ?: ""); writeInt(data.chunkIndex) }
                else -> writeUTF(data.toString())
            }
        }
        return bytes.toByteArray()
    }

    private fun deserializeMessage(bytes: ByteArray): TransferMessage = DataInputStream(ByteArrayInputStream(bytes)).run {
        val type = MessageType.entries[readUnsignedByte()]
        val transferId = readUTF()
        when (type) {
            MessageType.TRANSFER_REQUEST ->
                TransferMessage(type, transferId, metadata = TransferMetadata(transferId, readUTF(), readLong(), readUTF(), readUTF(), readUTF()))
            MessageType.CHUNK_DATA ->
                TransferMessage(type, transferId, chunkMessage = ChunkMessage(transferId, readInt(), ByteArray(readInt().also { if (it !in 0..available()) throw EOFException() }).also { readFully(it) }))
            MessageType.CHUNK_ACK -> TransferMessage(type, transferId, chunkAckMessage = ChunkAckMessage(transferId, readInt()))
            else -> TransferMessage(type, transferId)
        }
    }

    private suspend fun sendMessage(messageBytes: ByteArray, recipientId: String?) {
        onSend?.let { return it(messageBytes, recipientId ?: "") }
        // Null IDs are sent as empty strings, and every packet uses the same ttl.
        val packet = Packet(
            destination = recipientId ?: "",
            source = deviceId ?: "",
            payload = messageBytes,
            ttl = 10
        )
        router.route(packet)
    }

    fun shutdown() {
        // Cancelling the scope stops running send loops at their next suspension point. The scope
        // stays cancelled, so later startSendingChunks calls launch nothing.
        scope.cancel()
        // All transfer entries are dropped, so every later lookup by ID returns nothing.
        transfers.clear()
    }
}
