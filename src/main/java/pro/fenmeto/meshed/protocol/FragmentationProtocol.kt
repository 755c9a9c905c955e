package pro.fenmeto.meshed.protocol

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fragmentation Protocol
 * Splits large messages into smaller fragments to fit within MTU
 */
class FragmentationProtocol(
    private val mtu: Int = DEFAULT_MTU,
    private val fragmentTtlMs: Long = DEFAULT_FRAGMENT_TTL_MS
) : MessageFragmenter {

    private val messageIdCounter = AtomicInteger(0)

    // Reassembly buffer: messageKey -> FragmentedMessage
    private val incomingMessages = ConcurrentHashMap<String, FragmentedMessage>()

    // Callbacks
    var onFragmentMissing: ((String, Int, List<Int>) -> Unit)? = null // peer, messageId, missingIndices
    var onMessageReassembled: ((String, ByteArray) -> Unit)? = null // peer, data

    /**
     * Fragment an outgoing message
     * @param data Message data to fragment
     * @return List of fragments ready for transmission
     */
    fun fragment(data: ByteArray): List<ByteArray> = fragment(data, mtu)

    /**
     * Process incoming fragment
     * @param source Source peer identifier
     * @param data Fragment data (including header)
     * @return Complete message if all fragments received, null otherwise
     */
    override fun processFragment(source: String?, data: ByteArray): ByteArray? {
        // Each arriving fragment first drops the incomplete messages past their TTL
        cleanupExpired()
        if (data.size < FragmentHeader.HEADER_SIZE) {
            return null // Invalid fragment
        }

        val header = FragmentHeader.decode(data) ?: return null
        if (header.totalFragments <= 0 || header.fragmentIndex >= header.totalFragments) {
            return null // Invalid fragment index or count
        }
        val payload = data.sliceArray(FragmentHeader.HEADER_SIZE until data.size)

        // Get or create message buffer
        val key = "$source:${header.messageId}"
        val message = incomingMessages.computeIfAbsent(key) {
            FragmentedMessage(
                messageId = header.messageId,
                totalFragments = header.totalFragments,
                source = source
            )
        }
        if (message.totalFragments != header.totalFragments) {
            return null // Fragment count does not match the buffered message
        }

        // Add fragment
        val complete = message.addFragment(header.fragmentIndex, payload)

        if (complete) {
            // Remove from pending
            incomingMessages.remove(key)

            // Reassemble
            val reassembled = message.reassemble()

            // Notify callback
            if (reassembled != null) {
                onMessageReassembled?.invoke(source ?: "", reassembled)
            }

            return reassembled
        }

        // Check if we're missing fragments after receiving the last fragment
        if (header.fragmentIndex == header.totalFragments - 1) {
            val missing = message.getMissingFragments()
            if (missing.isNotEmpty()) {
                onFragmentMissing?.invoke(source ?: "", header.messageId, missing)
            }
        }

        return null
    }

    /**
     * Clean up expired fragments
     */
    fun cleanupExpired() {
        val now = System.currentTimeMillis()
        val expired = incomingMessages.entries.filter { (_, message) ->
            message.isExpired(fragmentTtlMs)
        }

        for ((key, _) in expired) {
            incomingMessages.remove(key)
        }
    }

    /**
     * Create retransmit request for missing fragments
     * @param destination Destination peer
     * @param messageId Message ID
     * @param fragments List of missing fragment indices
     * @return Retransmit request bytes
     */
    fun createRetransmitRequest(destination: String?, messageId: Int, fragments: List<Int>): ByteArray {
        val buffer = ByteBuffer.allocate(5 + fragments.size * 2)
        buffer.put(RETRANSMIT_REQUEST)
        buffer.putInt(messageId)
        for (fragIdx in fragments) {
            buffer.putShort(fragIdx.toShort())
        }
        return buffer.array()
    }

    /**
     * Validate a new MTU value (the configured MTU is not changed)
     */
    fun updateMtu(newMtu: Int) {
        require(newMtu >= MIN_MTU) { "MTU too small: $newMtu (min: $MIN_MTU)" }
    }

    // MessageFragmenter interface implementation

    /**
     * MessageFragmenter: Fragment data with specific MTU
     */
    override fun fragment(data: ByteArray, mtu: Int): List<ByteArray> {
        if (data.isEmpty()) return emptyList()

        val maxPayloadSize = mtu - FragmentHeader.HEADER_SIZE
        if (maxPayloadSize <= 0) {
            throw IllegalStateException("MTU too small for fragmentation: $mtu")
        }

        // If data fits in one MTU, no fragmentation needed
        if (data.size <= maxPayloadSize) {
            val messageId = messageIdCounter.incrementAndGet()
            val header = FragmentHeader(
                messageId = messageId,
                fragmentIndex = 0,
                totalFragments = 1
            )
            return listOf(header.encode() + data)
        }

        // Calculate number of fragments
        val totalFragments = (data.size + maxPayloadSize - 1) / maxPayloadSize  // Ceiling division

        // Check if we can encode the fragment count (short = 16 bits = max 65535)
        if (totalFragments > MAX_FRAGMENTS) {
            throw IllegalArgumentException("Message too large: requires $totalFragments fragments (max: $MAX_FRAGMENTS)")
        }
        val messageId = messageIdCounter.incrementAndGet()
        val fragments = mutableListOf<ByteArray>()

        var offset = 0
        for (i in 0 until totalFragments) {
            val fragmentSize = minOf(maxPayloadSize, data.size - offset)
            val header = FragmentHeader(
                messageId = messageId,
                fragmentIndex = i,
                totalFragments = totalFragments
            )

            val fragment = ByteArray(FragmentHeader.HEADER_SIZE + fragmentSize)
            header.encode().copyInto(fragment, 0)
            data.copyInto(
                destination = fragment,
                destinationOffset = FragmentHeader.HEADER_SIZE,
                startIndex = offset,
                endIndex = offset + fragmentSize
            )

            fragments.add(fragment)
            offset += fragmentSize
        }

        return fragments
    }

    /**
     * MessageFragmenter: Set reassembly callback (uses existing onMessageReassembled)
     */
    override fun setReassemblyCallback(callback: (String, ByteArray) -> Unit) {
        onMessageReassembled = callback
    }

    /**
     * MessageFragmenter: Get header size for fragmentation
     */
    override val headerSize: Int get() {
        return FragmentHeader.HEADER_SIZE
    }

    /**
     * Clear buffer for specific source
     */
    override fun clearBuffer(source: String?) {
        incomingMessages.entries.removeIf { (key, _) -> key.startsWith("$source:") }
    }

    /**
     * Clear all buffers
     */
    override fun clearAllBuffers() {
        incomingMessages.clear()
    }

    /**
     * Get buffer statistics
     */
    override fun getBufferStats(): Map<String, BufferStats> {
        return incomingMessages.mapValues { (_, message) ->
            BufferStats(
                fragmentsReceived = message.getReceivedCount(),
                fragmentsExpected = message.totalFragments,
                bufferSizeBytes = message.getBufferSize(),
                firstFragmentTime = message.receivedTime,
                lastFragmentTime = message.receivedTime
            )
        }
    }

    companion object {
        const val DEFAULT_MTU = 512
        const val DEFAULT_FRAGMENT_TTL_MS = 30_000L
        const val MIN_MTU = 64
        const val MAX_FRAGMENTS = 65535

        // Control message types
        const val RETRANSMIT_REQUEST: Byte = 0x01
        const val FRAGMENT_DATA: Byte = 0x02
    }
}
