/*
 * Keeps a grow-only counter as a map from node id to that node's count, guarded by one lock.
 * Callers increment their own node, merge in remote counters and read value as the sum. encode
 * serialises the map with a CRDTType tag byte, and decode rebuilds a counter from that layout.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Grow-only counter CRDT.
 *
 * Each node maintains its own counter value. The total value is the sum
 * of all node counters. Merging takes the maximum value per node.
 *
 * Thread-safe: All state mutations are synchronized.
 */
class GCounter(
    initial: Map<String, Int>? = null
) {
    /**
     * toMutableMap builds a new map, so later changes to the caller's initial map do not reach
     * this counter.
     */
    private val counts: MutableMap<String, Int> = (initial ?: emptyMap()).toMutableMap()
    private val lock = Any()

    /**
     * Current counter value (sum of all node counters).
     */
    val value: Int
        get() = synchronized(lock) { counts.values.sum() }

    /**
     * Increment counter for a node.
     *
     * @param nodeId The node making the increment
     * @param amount Amount to increment (default 1, must be >= 0)
     */
    fun increment(nodeId: String?, amount: Int = 1) {
        // Negative amounts and a null nodeId are ignored silently, which keeps every per-node
        // count from decreasing.
        if (amount < 0) return
        val key = nodeId ?: return
        synchronized(lock) {
            val current = counts[key] ?: 0
            counts[key] = current + amount
        }
    }

    /**
     * Merge another counter into this one.
     * Takes the maximum value for each node.
     */
    fun merge(other: GCounter) {
        val snapshot = synchronized(other.lock) { other.counts.toMap() }
        synchronized(lock) {
            // Example: this {a:3, b:1} merged with {a:2, c:4} gives {a:3, b:1, c:4}, value 8; keys
            // absent from other are kept.
            for ((key, value) in snapshot) {
                val current = counts[key] ?: 0
                if (value > current) {
                    counts[key] = value
                }
            }
        }
    }

    /**
     * Create a copy of this counter.
     */
    fun copy(): GCounter = synchronized(lock) {
        // The new counter gets its own map snapshot taken under the lock.
        GCounter(counts.toMap())
    }

    /**
     * Encode counter state for transmission.
     */
    fun encode(): ByteArray = synchronized(lock) {
        // Format: [type:1] [count:1] [entries...]
        // Entry: [keyLen:1] [key:n] [value:4]
        var size = 2  // type + count
        // The size is measured before allocation; e.g. {"n1": 5} gives 2 + 1 + 2 + 4 = 9 bytes.
        for ((key, _) in counts) {
            size += 1 + key.toByteArray(Charsets.UTF_8).size + 4
        }

        val buffer = ByteBuffer.allocate(size)
        buffer.put(CRDTType.G_COUNTER.value.toByte())
        buffer.put(counts.size.toByte())
        // Sizing and writing both happen under the same lock, so the map cannot change between the
        // two loops.
        for ((key, value) in counts) {
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            buffer.put(keyBytes.size.toByte())
            buffer.put(keyBytes)
            buffer.putInt(value)
        }
        buffer.array()
    }

    companion object {
        /**
         * Decode counter state from bytes.
         */
        fun decode(data: ByteArray): GCounter {
            val counts = mutableMapOf<String, Int>()
            val buffer = ByteBuffer.wrap(data)

            // Skip type byte
            buffer.get()

            // The count byte is read unsigned, so 0–255 entries are expected.
            val count = buffer.get().toInt() and 0xFF
            for (i in 0 until count) {
                val keyLen = buffer.get().toInt() and 0xFF
                val keyBytes = ByteArray(keyLen)
                buffer.get(keyBytes)
                val key = String(keyBytes, Charsets.UTF_8)
                val value = buffer.getInt()
                counts[key] = value
            }

            // The type byte is not checked. Unlike the file decoders, short input is not caught
            // here and BufferUnderflowException propagates; a repeated key keeps its last value.
            return GCounter(counts)
        }
    }
}
