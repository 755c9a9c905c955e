/*
 * Holds one value of type T with the time of its last write, and resolves two copies by keeping
 * the later write. Equal times are settled by node id. Values pass to and from bytes through the
 * supplied encoder and decoder, and encode wraps them in a type-tagged binary record. Reads, set,
 * merge and encode all run under one private lock.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Last-Writer-Wins Register with manual serialization.
 */
class LWWRegister<T>(
    private val nodeId: String?,
    initial: T? = null,
    timestamp: Long? = null,
    private val encoder: (T) -> ByteArray,
    private val decoder: (ByteArray) -> T
) {
        private var _value: T? = initial
        private var _timestamp: Long = timestamp ?: 0L
        private val lock = Any()

        val value: T?
            get() = synchronized(lock) { _value }

        val timestamp: Long
            get() = synchronized(lock) { _timestamp }

        fun set(newValue: T) = synchronized(lock) {
            _value = newValue
            _timestamp = System.currentTimeMillis()
        }

        fun merge(other: LWWRegister<T>) {
            val (otherValue, otherTimestamp) = synchronized(other.lock) { other._value to other._timestamp }
            synchronized(lock) {
                if (otherTimestamp > _timestamp) {
                    _value = otherValue
                    _timestamp = otherTimestamp
                } else if (otherTimestamp == _timestamp) {
                    // Tie-breaker: higher node ID wins
                    if ((other.nodeId ?: "") > (this.nodeId ?: "")) {
                        _value = otherValue
                        _timestamp = otherTimestamp
                    }
                }
            }
        }

        fun encode(): ByteArray {
            return synchronized(lock) {
                val nodeBytes = (nodeId ?: "").encodeToByteArray()
                val valueBytes = _value?.let { encoder(it) } ?: ByteArray(0)
                require(valueBytes.size <= 0xFFFF) { "Encoded value does not fit the 2-byte length field" }

                // The layout is a type byte, an 8-byte timestamp, a 1-byte id length, the id
                // bytes, a 2-byte value length and then the value. For example, id "ab" with a
                // 3-byte value gives 1+8+1+2+2+3 = 17 bytes.
                val buffer = ByteBuffer.allocate(1 + 8 + 1 + nodeBytes.size + 2 + valueBytes.size)
                buffer.put(CRDTType.LWW_REGISTER.value.toByte())
                buffer.putLong(_timestamp)
                buffer.put(nodeBytes.size.toByte())
                buffer.put(nodeBytes)
                buffer.putShort(valueBytes.size.toShort())
                buffer.put(valueBytes)
                buffer.array()
            }
        }

        /**
         * Reads what encode writes into a register with this one's encoder and decoder; an empty
         * value comes back as null.
         */
        fun decode(data: ByteArray): LWWRegister<T> {
            val buffer = ByteBuffer.wrap(data)
            buffer.get() // type byte
            val ts = buffer.long
            val node = ByteArray(buffer.get().toInt() and 0xFF).also { buffer.get(it) }.decodeToString()
            val valueBytes = ByteArray(buffer.short.toInt() and 0xFFFF).also { buffer.get(it) }
            val v = if (valueBytes.isNotEmpty()) decoder(valueBytes) else null
            return LWWRegister(node, v, ts, encoder, decoder)
        }
}
