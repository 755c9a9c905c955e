/*
 * Keeps a counter that can go up and down as two GCounters, one for increments and one for
 * decrements, and reports their difference. Merging merges each half with the matching half of the
 * other counter. encode and decode carry both halves in a tagged binary record.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Positive-Negative Counter with manual serialization.
 */
class PNCounter(
    private val positive: GCounter = GCounter(),
    private val negative: GCounter = GCounter()
) {

    /**
     * For instance, 5 increments and 2 decrements give 3.
     */
    val value: Int
        get() = positive.value - negative.value

    fun increment(nodeId: String?, amount: Int = 1) {
        // A null node id makes the call do nothing.
        nodeId?.let { positive.increment(it, amount) }
    }

    fun decrement(nodeId: String?, amount: Int = 1) {
        nodeId?.let { negative.increment(it, amount) }
    }

    fun merge(other: PNCounter) {
        positive.merge(other.positive)
        negative.merge(other.negative)
    }

    fun copy(): PNCounter = PNCounter(positive.copy(), negative.copy())

    fun encode(): ByteArray {
        val pBytes = positive.encode()
        val nBytes = negative.encode()

        // The layout is a type byte, then each half as a 2-byte length followed by its GCounter
        // bytes.
        val buffer = ByteBuffer.allocate(1 + 2 + pBytes.size + 2 + nBytes.size)
        buffer.put(CRDTType.PN_COUNTER.value.toByte())
        buffer.putShort(pBytes.size.toShort())
        buffer.put(pBytes)
        buffer.putShort(nBytes.size.toShort())
        buffer.put(nBytes)
        return buffer.array()
    }

    companion object {
        fun decode(data: ByteArray): PNCounter {
            val buffer = ByteBuffer.wrap(data)
            buffer.get() // type byte

            // Masking with 0xFFFF reads the length as unsigned, from 0 to 65535.
            val pLen = buffer.short.toInt() and 0xFFFF
            val pBytes = ByteArray(pLen)
            buffer.get(pBytes)
            val positive = GCounter.decode(pBytes)

            val nLen = buffer.short.toInt() and 0xFFFF
            val nBytes = ByteArray(nLen)
            buffer.get(nBytes)
            val negative = GCounter.decode(nBytes)

            return PNCounter(positive, negative)
        }
    }
}
