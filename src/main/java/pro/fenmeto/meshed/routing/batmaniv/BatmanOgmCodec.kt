/*
 * Converts an OGM between its fields and a compact byte layout, and compares sequence numbers with
 * wrap-around. encode writes a length-prefixed UTF-8 originator, a big-endian sequence and one TQ
 * byte. decode reverses this and returns null on malformed input rather than throwing.
 */
package pro.fenmeto.meshed.routing.batmaniv

/**
 * Codec for BATMAN OGM message encoding/decoding.
 *
 * Binary format:
 * - [1 byte] originator ID length
 * - [N bytes] originator ID (UTF-8)
 * - [4 bytes] sequence number (big-endian)
 * - [1 byte] transmission quality (0-255)
 *
 * Size: 6 + len(originatorId) bytes
 * Example: originator "node-A" = 6 + 6 = 12 bytes
 */
object BatmanOgmCodec {

    data class OgmMessage(
        val originator: String?,
        val seqNum: UInt,
        val tq: Int
    )

    fun encode(originator: String?, seqNum: UInt, tq: Int): ByteArray {
        val originatorBytes = (originator ?: "").toByteArray(Charsets.UTF_8)
        val buffer = ByteArray(1 + originatorBytes.size + 4 + 1)

        var offset = 0
        /**
         * The length goes into a single byte, and decode reads it back as 0–255.
         */
        buffer[offset++] = originatorBytes.size.toByte()
        originatorBytes.copyInto(buffer, offset)
        offset += originatorBytes.size

        /**
         * Each shift followed by toByte keeps eight bits, so 0x01020304u becomes bytes 01 02 03
         * 04.
         */
        buffer[offset++] = (seqNum shr 24).toByte()  // big-endian
        buffer[offset++] = (seqNum shr 16).toByte()
        buffer[offset++] = (seqNum shr 8).toByte()
        buffer[offset++] = seqNum.toByte()

        /**
         * tq.toByte keeps only the low eight bits.
         */
        buffer[offset] = tq.toByte()

        return buffer
    }

    fun decode(data: ByteArray): OgmMessage? {
        if (data.isEmpty()) return null
        return try {
            var offset = 0

            val originatorLen = data[offset++].toInt() and 0xFF
            // offset is 1 here, so the check needs size ≥ 6 + len. For "node-A" that is 12. A zero
            // length returns null.
            if (originatorLen <= 0 || offset + originatorLen + 5 > data.size) return null

            val originator = String(data, offset, originatorLen, Charsets.UTF_8)
            offset += originatorLen

            val b0 = (data[offset++].toInt() and 0xFF) shl 24
            val b1 = (data[offset++].toInt() and 0xFF) shl 16
            val b2 = (data[offset++].toInt() and 0xFF) shl 8
            val b3 = data[offset++].toInt() and 0xFF
            // b0 can make the Int negative; toUInt restores the original 32-bit pattern.
            val seqNum = (b0 or b1 or b2 or b3).toUInt()

            val tq = data[offset].toInt() and 0xFF

            OgmMessage(originator, seqNum, tq)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Circular sequence comparison.
     * Returns true if [newSeq] is newer than [lastSeq], with wrap-around support.
     */
    fun isSeqNumNewer(newSeq: UInt, lastSeq: UInt): Boolean {
        // Any nonzero sequence beats a stored 0. For example, 0x80000001u is treated as newer,
        // although the signed diff below would say no.
        if (lastSeq == 0u && newSeq != 0u) return true
        // Unsigned subtraction wraps, and toInt reads it as signed. 1u after 0xFFFFFFFFu gives 2,
        // so it is newer; 5u after 10u gives −5, so it is not.
        val diff = (newSeq - lastSeq).toInt()
        return diff > 0
    }
}
