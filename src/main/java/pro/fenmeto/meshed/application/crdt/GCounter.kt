/*
 * Keeps a grow-only count per replica key, where each replica raises only its own entry and the
 * value is the sum of all entries. Merge takes the per-key maximum into a new counter, so
 * repeating a merge, or merging in any order, gives the same counts. serialize and deserialize use
 * one length-prefixed layout and must keep the same field order.
 */
package pro.fenmeto.meshed.application.crdt

import java.util.concurrent.ConcurrentHashMap

/**
 * G-Counter (Grow-only Counter) CRDT.
 *
 * A counter that can only be incremented, never decremented.
 * Convergence is guaranteed: merge takes the maximum of each replica's count.
 *
 * Example for distributed likes counter:
 * - Client A likes post: increment local counter
 * - Client B likes post: increment local counter
 * - Server merges: takes max from A and B
 * - Final count includes both increments
 */
data class GCounter(
    private val replicaId: String?,
    private val counts: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
) : CrdtType<GCounter> {
    override fun getReplicaId(): String = replicaId ?: ""

    init {
        // Seeds a zero entry for this replica; putIfAbsent keeps an existing count when merge or
        // deserialize passes in a filled map.
        counts.putIfAbsent(replicaId ?: "", 0L)
    }

    /**
     * Increments the counter for the current replica.
     * Does nothing when the counter has no replica ID.
     *
     * @param delta The amount to increment (must not be negative)
     */
    fun increment(delta: Long = 1L) {
        require(delta >= 0) { "G-Counter can only increment (delta must be >= 0)" }
        // With a null replica ID the call returns after the delta check, so such a counter gains
        // counts only through merge.
        val key = replicaId ?: return
        // compute updates the entry atomically, so concurrent increments on one instance are not
        // lost.
        counts.compute(key) { _, current -> (current ?: 0L) + delta }
    }

    /**
     * Returns the total value across all replicas.
     */
    fun getValue(): Long = counts.values.sum()

    /**
     * For local {a=3,b=1} and remote {a=2,c=4}, the union of keys gives {a=3,b=1,c=4} and a value
     * of 8; neither input changes.
     */
    override fun merge(other: GCounter): GCounter {
        val merged = ConcurrentHashMap<String, Long>()
        (counts.keys + other.counts.keys).forEach { replica ->
            val localCount = counts[replica] ?: 0L
            val remoteCount = other.counts[replica] ?: 0L
            merged[replica] = maxOf(localCount, remoteCount)
        }
        // The result keeps this side's replica ID.
        return GCounter(replicaId, merged)
    }

    override fun serialize(): ByteArray {
        val replicaIdBytes = (replicaId ?: "").toByteArray(Charsets.UTF_8)
        val entries = counts.entries.toList()
        // Each entry takes a 4-byte key length, the UTF-8 key bytes and an 8-byte count, so key
        // "ab" takes 14 bytes.
        val entrySize = entries.sumOf { entry ->
            4 + entry.key.toByteArray(Charsets.UTF_8).size + 8
        }
        // For replica "a" with one entry "a", the size is 4+1+4+13 = 22 bytes.
        val totalSize = 4 + replicaIdBytes.size + 4 + entrySize
        val buffer = ByteArray(totalSize)

        var offset = 0

        // Write replica ID length + replica ID
        buffer.writeInt(offset, replicaIdBytes.size)
        offset += 4
        replicaIdBytes.copyInto(buffer, offset)
        offset += replicaIdBytes.size

        // Write number of entries
        buffer.writeInt(offset, entries.size)
        offset += 4

        // Write each entry
        for (entry in entries) {
            val key = entry.key
            val value = entry.value
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            buffer.writeInt(offset, keyBytes.size)
            offset += 4
            keyBytes.copyInto(buffer, offset)
            offset += keyBytes.size
            buffer.writeLong(offset, value)
            offset += 8
        }

        return buffer
    }

    companion object {
        /**
         * Deserializes a G-Counter from bytes.
         */
        fun deserialize(bytes: ByteArray): GCounter {
            var offset = 0

            // Read replica ID
            val replicaIdLen = bytes.readInt(offset)
            offset += 4
            // A null replica ID was written with length zero and is read back as the empty string.
            val replicaId = String(bytes, offset, replicaIdLen, Charsets.UTF_8)
            offset += replicaIdLen

            // Read entries
            val numEntries = bytes.readInt(offset)
            offset += 4

            val counts = ConcurrentHashMap<String, Long>()
            repeat(numEntries) {
                val keyLen = bytes.readInt(offset)
                offset += 4
                val key = String(bytes, offset, keyLen, Charsets.UTF_8)
                offset += keyLen

                val value = bytes.readLong(offset)
                offset += 8

                counts[key] = value
            }

            return GCounter(replicaId, counts)
        }
    }
}
