/*
 * Keeps a counter per node to order events causally. increment bumps one node's counter, and merge
 * folds in a received clock by keeping the per-key maxima. The comparison methods scan the union
 * of both key sets, counting absent keys as 0. encode and decode convert the map to a
 * length-prefixed byte form and back, while copy and toMap hand out snapshots rather than the
 * internal map.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Vector clock for causal ordering in distributed systems.
 *
 * Vector clocks allow us to determine the causal relationship between events
 * in a distributed system without requiring synchronized physical clocks.
 *
 * Usage:
 * ```kotlin
 * val vc1 = VectorClock()
 * vc1.increment("node1")
 *
 * val vc2 = VectorClock()
 * vc2.increment("node2")
 *
 * if (vc1.happenedBefore(vc2)) {
 *     println("vc1 is causally before vc2")
 * }
 * ```
 */
class VectorClock(initial: Map<String, Int>? = null) {

    /**
     * toMutableMap gives the clock its own map, so later changes to the caller's map do not leak
     * in; a null map starts the clock empty.
     */
    private val clocks = (initial ?: emptyMap()).toMutableMap()

    /**
     * Get the clock value for a specific node.
     *
     * @param nodeId The node ID
     * @return The clock value (0 if not present)
     */
    fun get(nodeId: String?): Int = clocks[nodeId] ?: 0

    /**
     * Increment the clock for a specific node.
     *
     * Call this when an event occurs on the local node.
     *
     * @param nodeId The node ID to increment
     */
    fun increment(nodeId: String?) {
        // A null node ID leaves the clock unchanged.
        nodeId?: return
        // An absent node counts as 0, so its first increment stores 1.
        clocks[nodeId] = (clocks[nodeId] ?: 0) + 1
    }

    /**
     * Merge with another vector clock.
     *
     * Takes the maximum value for each node ID.
     * Call this when receiving a message from another node.
     *
     * @param other The other vector clock
     */
    fun merge(other: VectorClock) {
        // Keys found only in this clock are kept and values never go down, e.g. {a:3,b:1} merged
        // with {a:1,c:2} becomes {a:3,b:1,c:2}.
        for ((nodeId, otherValue) in other.clocks) {
            val selfValue = clocks[nodeId] ?: 0
            if (otherValue > selfValue) {
                clocks[nodeId] = otherValue
            }
        }
    }

    /**
     * Compare with another vector clock.
     *
     * @param other The other vector clock
     * @return Negative if this happened before other, positive if after, 0 if concurrent or equal
     */
    fun compare(other: VectorClock): Int {
        var thisGreater = false
        var otherGreater = false

        // The union covers keys known to only one side, which then count as 0.
        val allKeys = clocks.keys + other.clocks.keys

        for (key in allKeys) {
            val thisVal = clocks[key] ?: 0
            val otherVal = other.clocks[key] ?: 0

            if (thisVal > otherVal) thisGreater = true
            if (otherVal > thisVal) otherGreater = true
        }

        // Equal and concurrent clocks both give 0, e.g. {a:2} against {a:1,b:1} sets both flags;
        // use concurrent to tell the two cases apart.
        return when {
            thisGreater && !otherGreater -> 1   // This is after other
            otherGreater && !thisGreater -> -1  // This is before other
            else -> 0  // Concurrent or equal
        }
    }

    /**
     * Check if this clock happened before another.
     *
     * @param other The other vector clock
     * @return true if this happened before other
     */
    fun happenedBefore(other: VectorClock): Boolean = compare(other) < 0

    /**
     * Check if this clock happened after another.
     *
     * @param other The other vector clock
     * @return true if this happened after other
     */
    fun happenedAfter(other: VectorClock): Boolean = compare(other) > 0

    /**
     * Check if this clock is concurrent with another.
     *
     * @param other The other vector clock
     * @return true if concurrent (neither happened before the other)
     */
    fun concurrent(other: VectorClock): Boolean {
        var thisGreater = false
        var otherGreater = false

        val allKeys = clocks.keys + other.clocks.keys

        for (key in allKeys) {
            val thisVal = clocks[key] ?: 0
            val otherVal = other.clocks[key] ?: 0

            if (thisVal > otherVal) thisGreater = true
            if (otherVal > thisVal) otherGreater = true
        }

        // Requires each side to lead on some key, so identical clocks are not concurrent.
        return thisGreater && otherGreater
    }

    /**
     * Create a copy of this vector clock.
     *
     * @return A new VectorClock with the same values
     */
    fun copy(): VectorClock = VectorClock(clocks.toMap())

    /**
     * Get the underlying map representation.
     *
     * @return A copy of the internal map
     */
    fun toMap(): Map<String, Int> = clocks.toMap()

    /**
     * Encode to bytes for transmission.
     *
     * Format:
     * - 1 byte: entry count
     * - For each entry: 1 byte (key length), String key, 4 bytes value (big endian)
     */
    fun encode(): ByteArray {
        val entries = clocks.entries.toList()
        // Each entry takes a length byte, the key's UTF-8 bytes and a 4-byte int, e.g. one entry
        // with key n1 needs 1 + 1 + 2 + 4 = 8 bytes.
        val size = 1 + entries.sumOf { 1 + it.key.toByteArray().size + 4 }
        val buffer = ByteBuffer.allocate(size)

        buffer.put(entries.size.toByte())
        for ((key, value) in entries) {
            val keyBytes = key.toByteArray()
            buffer.put(keyBytes.size.toByte())
            buffer.put(keyBytes)
            buffer.putInt(value)
        }

        // The buffer was sized exactly, so the backing array is the whole encoding.
        return buffer.array()
    }

    companion object {
        /**
         * Decode a vector clock from bytes.
         *
         * @param data The encoded vector clock data
         * @return The decoded VectorClock
         */
        fun decode(data: ByteArray): VectorClock {
            val clocks = mutableMapOf<String, Int>()
            val buffer = ByteBuffer.wrap(data)

            // Masking with 0xFF reads the byte as unsigned, so 200 stays 200 rather than -56.
            val count = buffer.get().toInt() and 0xFF
            for (i in 0 until count) {
                val keyLen = buffer.get().toInt() and 0xFF
                val keyBytes = ByteArray(keyLen)
                buffer.get(keyBytes)
                val key = String(keyBytes)
                // Reads four bytes big-endian, ByteBuffer's default order, matching putInt in
                // encode; short input throws BufferUnderflowException.
                val value = buffer.int
                clocks[key] = value
            }

            return VectorClock(clocks)
        }
    }
}
