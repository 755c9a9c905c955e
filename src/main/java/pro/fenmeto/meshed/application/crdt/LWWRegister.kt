/*
 * Holds one value together with its timestamp and the ID of the replica that wrote it. Writes and
 * merges keep the write that is newest by timestamp and then by writer ID. merge returns one whole
 * side rather than combining them. serialize writes the replica ID, timestamp, writer ID and the
 * value's toString text as length-prefixed fields.
 */
package pro.fenmeto.meshed.application.crdt

/**
 * Last-Write-Wins Register CRDT.
 *
 * A register holding a single value. Uses timestamps to resolve conflicts.
 * The write with the highest timestamp wins.
 *
 * If timestamps are equal, uses replicaId as tiebreaker (lexicographic order).
 *
 * Example for distributed text editor:
 * - Client A edits line 5 at time 100
 * - Client B edits line 5 at time 102
 * - Server merging: B's edit wins (later timestamp)
 *
 * @param T The type of value stored in the register
 */
data class LWWRegister<T>(
    private val replicaId: String?,
    private var value: T? = null,
    private var timestamp: Long = 0L,
    private var writerReplicaId: String? = replicaId
) : CrdtType<LWWRegister<T>> {
    override fun getReplicaId(): String = replicaId ?: ""

    /**
     * Sets a new value if the write is newer than the current one.
     *
     * @param newValue The value to set
     * @param ts The timestamp (defaults to System.currentTimeMillis())
     */
    fun set(newValue: T, ts: Long = System.currentTimeMillis()) {
        // Use timestamp as primary key, replicaId as tiebreaker
        if (ts > timestamp || (ts == timestamp && (replicaId ?: "") >= (writerReplicaId ?: ""))) {
            // With timestamp 100 stored by writer "b", a set at ts 100 from replica "c" wins
            // because "c" > "b", one from "a" is ignored, and any ts below 100 is ignored.
            value = newValue
            timestamp = ts
            // Later ties compare against who wrote the value, not who holds the register.
            writerReplicaId = replicaId
        }
    }

    /**
     * Returns the current value.
     */
    fun get(): T? = value

    override fun merge(other: LWWRegister<T>): LWWRegister<T> {
        return when {
            other.timestamp > timestamp -> {
                // Takes the other side's value, timestamp and writer but keeps this replica's ID;
                // copy is shallow, so the value object is shared.
                other.copy(replicaId = replicaId)
            }
            other.timestamp < timestamp -> {
                // Keep our value
                this
            }
            else -> {
                // Same timestamp - use writer replicaId as tiebreaker
                if ((other.writerReplicaId ?: "") > (writerReplicaId ?: "")) {
                    // On equal timestamps the greater writer ID wins, the same order that set
                    // uses, so both replicas pick the same value; equal IDs keep this side.
                    other.copy(replicaId = replicaId)
                } else {
                    this
                }
            }
        }
    }

    override fun serialize(): ByteArray {
        // Simple string representation
        val valueStr = value?.toString() ?: ""
        // A null value is written with length zero, the same as an empty string.
        val valueBytes = valueStr.toByteArray(Charsets.UTF_8)
        val replicaIdBytes = (replicaId ?: "").toByteArray(Charsets.UTF_8)
        val writerIdBytes = (writerReplicaId ?: "").toByteArray(Charsets.UTF_8)

        // With replica "a", writer "a" and value "x", the size is 5+8+5+5 = 23 bytes.
        val totalSize = 4 + replicaIdBytes.size + 8 + 4 + writerIdBytes.size + 4 + valueBytes.size
        val buffer = ByteArray(totalSize)
        var offset = 0

        // Write replica ID
        buffer.writeInt(offset, replicaIdBytes.size)
        offset += 4
        replicaIdBytes.copyInto(buffer, offset)
        offset += replicaIdBytes.size

        // Write timestamp
        buffer.writeLong(offset, timestamp)
        offset += 8

        // Write writer replica ID
        buffer.writeInt(offset, writerIdBytes.size)
        offset += 4
        writerIdBytes.copyInto(buffer, offset)
        offset += writerIdBytes.size

        // Write value
        buffer.writeInt(offset, valueBytes.size)
        offset += 4
        valueBytes.copyInto(buffer, offset)

        return buffer
    }

    companion object {
        /**
         * Reads the layout serialize writes. The value comes back as its text, and a zero-length
         * value as null.
         */
        fun deserialize(bytes: ByteArray): LWWRegister<String> {
            var offset = 0
            val replicaIdLen = bytes.readInt(offset)
            offset += 4
            val replicaId = String(bytes, offset, replicaIdLen, Charsets.UTF_8)
            offset += replicaIdLen
            val timestamp = bytes.readLong(offset)
            offset += 8
            val writerIdLen = bytes.readInt(offset)
            offset += 4
            val writerReplicaId = String(bytes, offset, writerIdLen, Charsets.UTF_8)
            offset += writerIdLen
            val valueLen = bytes.readInt(offset)
            offset += 4
            val value = if (valueLen > 0) String(bytes, offset, valueLen, Charsets.UTF_8) else null
            return LWWRegister(replicaId, value, timestamp, writerReplicaId)
        }
    }
}
