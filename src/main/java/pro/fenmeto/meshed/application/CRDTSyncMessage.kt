/*
 * Serializes one CRDT's state, with its vector clock, sender and timestamp, into a length-prefixed
 * binary frame and parses it back. encode writes the fields in the order the header comment lists,
 * and decode reads them in that same order, so the two must change together. Strings are UTF-8,
 * numbers use ByteBuffer's big-endian order, and the clock bytes come from VectorClock's own
 * encode and decode. Equality and hashing use only the CRDT id and the source.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * CRDT Sync Message - carries CRDT state to peers.
 *
 * Format:
 * | 1B | crdtId_len | 1B | crdt_type | 1B | source_len | (2B) | vector_clock_len | (8B) | timestamp | (2B) | state_len | ...
 * |   N| crdtId     |  1 | type      |  N | source     |  M   | vector_clock     |  8   | timestamp |  2   | state     |
 */
data class CRDTSyncMessage(
    val crdtId: String?,
    val type: CRDTType,
    val state: ByteArray,
    val clock: VectorClock,
    val source: String?,
    val timestamp: Long
) {
    /**
     * A null id or source is written as a zero-length string, so after decode it comes back as an
     * empty string, not null.
     */
    fun encode(): ByteArray {
        val idBytes = (crdtId ?: "").toByteArray(Charsets.UTF_8)
        val sourceBytes = (source ?: "").toByteArray(Charsets.UTF_8)
        val clockBytes = clock.encode()

        // With an empty id, source, clock and state, the frame is 1+1+1+2+8+2 = 15 bytes, the
        // minimum that decode accepts.
        val size = 1 + idBytes.size +  // crdtId
                   1 +                 // type
                   1 + sourceBytes.size + // source
                   2 + clockBytes.size +  // vector clock
                   8 +                    // timestamp
                   2 + state.size         // state

        val buffer = ByteBuffer.allocate(size)

        buffer.put(idBytes.size.toByte())
        buffer.put(idBytes)
        buffer.put(type.value.toByte())
        buffer.put(sourceBytes.size.toByte())
        buffer.put(sourceBytes)
        buffer.putShort(clockBytes.size.toShort())
        buffer.put(clockBytes)
        buffer.putLong(timestamp)
        buffer.putShort(state.size.toShort())
        buffer.put(state)

        return buffer.array()
    }

    companion object {
        fun decode(data: ByteArray): CRDTSyncMessage? {
            if (data.size < 15) return null

            try {
                val buffer = ByteBuffer.wrap(data)

                // Masking with 0xFF reads the length as unsigned 0–255, so a stored byte 0xC8
                // gives 200, not -56.
                val idLen = buffer.get().toInt() and 0xFF
                val idBytes = ByteArray(idLen)
                buffer.get(idBytes)
                val crdtId = String(idBytes, Charsets.UTF_8)

                val type = CRDTType.fromValue(buffer.get().toInt() and 0xFF)

                val sourceLen = buffer.get().toInt() and 0xFF
                val sourceBytes = ByteArray(sourceLen)
                buffer.get(sourceBytes)
                val source = String(sourceBytes, Charsets.UTF_8)

                val clockLen = buffer.short.toInt() and 0xFFFF
                val clockBytes = ByteArray(clockLen)
                buffer.get(clockBytes)
                val clock = VectorClock.decode(clockBytes)

                val timestamp = buffer.long
                val stateLen = buffer.short.toInt() and 0xFFFF
                val state = ByteArray(stateLen)
                buffer.get(state)

                return CRDTSyncMessage(crdtId, type, state, clock, source, timestamp)
            } catch (e: Exception) {
                return null
            }
        }
    }

    /**
     * Messages with the same id and source are equal even when their state, clock or timestamp
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CRDTSyncMessage) return false
        return crdtId == other.crdtId && source == other.source
    }

    override fun hashCode(): Int {
        var result = crdtId?.hashCode() ?: 0
        result = 31 * result + (source?.hashCode() ?: 0)
        return result
    }
}
