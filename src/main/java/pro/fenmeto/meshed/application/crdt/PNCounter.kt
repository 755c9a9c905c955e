/*
 * Keeps a counter that can go up and down by pairing two grow-only counters: increments feed
 * `positive`, decrements feed `negative`, and the value is their difference. Merging merges each
 * half separately into a new instance. Serialization writes both sizes first and then both
 * payloads, and `deserialize` reads them back in that same order.
 */
package pro.fenmeto.meshed.application.crdt

/**
 * PN-Counter (Positive-Negative Counter)
 * A counter that supports both increment and decrement operations.
 *
 * Serialization format:
 * [posSize:Int][negSize:Int][posBytes][negBytes]
 */
data class PNCounter(
    private val replicaId: String?,
    private val positive: GCounter = GCounter(replicaId),
    private val negative: GCounter = GCounter(replicaId)
) : CrdtType<PNCounter> {

    override fun getReplicaId(): String = replicaId ?: ""

    /**
     * Increment the counter
     */
    fun increment(delta: Long = 1) {
        // Negative deltas are rejected with IllegalArgumentException; decreasing the value goes
        // through `decrement`.
        require(delta >= 0) { "Delta must be >= 0" }
        positive.increment(delta)
    }

    /**
     * Decrement the counter
     */
    fun decrement(delta: Long = 1) {
        require(delta >= 0) { "Delta must be >= 0" }
        negative.increment(delta)
    }

    /**
     * Get current value (positive - negative)
     */
    fun getValue(): Long {
        // Example: increment(5) then decrement(2) gives 5 - 2 = 3.
        return positive.getValue() - negative.getValue()
    }

    /**
     * Merge with another PN-Counter
     */
    override fun merge(other: PNCounter): PNCounter {
        return PNCounter(
            replicaId,
            positive.merge(other.positive),
            negative.merge(other.negative)
        )
    }

    override fun serialize(): ByteArray {
        val posBytes = positive.serialize()
        val negBytes = negative.serialize()

        // Eight bytes hold the two sizes; with a 10-byte positive and 12-byte negative payload the
        // array is 30 bytes and the negative payload starts at offset 18.
        val result = ByteArray(8 + posBytes.size + negBytes.size)
        var offset = 0

        writeInt(result, offset, posBytes.size)
        offset += 4
        writeInt(result, offset, negBytes.size)
        offset += 4

        System.arraycopy(posBytes, 0, result, offset, posBytes.size)
        offset += posBytes.size

        System.arraycopy(negBytes, 0, result, offset, negBytes.size)

        return result
    }

    companion object {
        fun deserialize(bytes: ByteArray): PNCounter {
            var offset = 0

            val posSize = readInt(bytes, offset)
            offset += 4
            val negSize = readInt(bytes, offset)
            offset += 4

            // Both sizes come from the header, so the positive payload spans the posSize bytes
            // after offset 8, and the negative payload follows it.
            val posBytes = bytes.copyOfRange(offset, offset + posSize)
            offset += posSize
            val negBytes = bytes.copyOfRange(offset, offset + negSize)

            val positive = GCounter.deserialize(posBytes)
            val negative = GCounter.deserialize(negBytes)

            // The replica id is taken from the restored positive counter.
            return PNCounter(positive.getReplicaId(), positive, negative)
        }
    }
}
