/*
 * Converts the three AODV control messages to and from compact byte arrays. Every integer is
 * written big-endian, most significant byte first. Each string is a one-byte length followed by
 * its UTF-8 bytes, and a null is written as an empty string, so decoding gives back an empty
 * string, not null. Encoders size the buffer exactly up front and fill it through a running
 * offset. Decoders walk the same layout and return null instead of throwing when the input is
 * short or malformed.
 */
package pro.fenmeto.meshed.routing.aodv

/**
 * Binary codec for AODV routing packets.
 * Strings are encoded as UTF-8, null strings as empty ones.
 */
object AodvCodec {
    /**
     * Encode RREQ packet to bytes.
     * Format: [rreqId:4][destLen:1][destination:var][destSeq:4][origLen:1][originator:var][origSeq:4][hopCount:4]
     */
    fun encodeRreq(rreq: RreqPacket): ByteArray {
        val destBytes = (rreq.destination ?: "").toByteArray(Charsets.UTF_8)
        val origBytes = (rreq.originator ?: "").toByteArray(Charsets.UTF_8)

        // The leading 5 is 4 bytes for the ID plus the destination length byte, followed by the
        // destination, 4 for its sequence number, 1 plus the originator, then 4 each for the
        // originator sequence number and the hop count. For destination "B" and originator "A"
        // that gives 5+1+4+1+1+4+4 = 20 bytes.
        val buffer = ByteArray(5 + destBytes.size + 4 + 1 + origBytes.size + 4 + 4)
        // Each write advances offset by one. Shifting by 24, 16, 8 and 0 and then calling toByte
        // keeps the low eight bits of each shift, which lays the Int out big-endian.
        var offset = 0

        // RREQ ID (4 bytes)
        buffer[offset++] = (rreq.rreqId shr 24).toByte()
        buffer[offset++] = (rreq.rreqId shr 16).toByte()
        buffer[offset++] = (rreq.rreqId shr 8).toByte()
        buffer[offset++] = rreq.rreqId.toByte()

        // Destination string
        buffer[offset++] = destBytes.size.toByte()
        // copyInto places the UTF-8 bytes at the current offset without moving it, which is why
        // offset is advanced explicitly on the next line.
        destBytes.copyInto(buffer, offset)
        offset += destBytes.size

        // Destination sequence number (4 bytes)
        buffer[offset++] = (rreq.destinationSeqNum shr 24).toByte()
        buffer[offset++] = (rreq.destinationSeqNum shr 16).toByte()
        buffer[offset++] = (rreq.destinationSeqNum shr 8).toByte()
        buffer[offset++] = rreq.destinationSeqNum.toByte()

        // Originator string
        buffer[offset++] = origBytes.size.toByte()
        origBytes.copyInto(buffer, offset)
        offset += origBytes.size

        // Originator sequence number (4 bytes)
        buffer[offset++] = (rreq.originatorSeqNum shr 24).toByte()
        buffer[offset++] = (rreq.originatorSeqNum shr 16).toByte()
        buffer[offset++] = (rreq.originatorSeqNum shr 8).toByte()
        buffer[offset++] = rreq.originatorSeqNum.toByte()

        // Hop count (4 bytes)
        buffer[offset++] = (rreq.hopCount shr 24).toByte()
        buffer[offset++] = (rreq.hopCount shr 16).toByte()
        buffer[offset++] = (rreq.hopCount shr 8).toByte()
        // The last write does not increment offset, because the buffer is full at this point.
        buffer[offset] = rreq.hopCount.toByte()

        return buffer
    }

    /**
     * Decode RREQ packet from bytes.
     */
    fun decodeRreq(data: ByteArray): RreqPacket? {
        // 18 is the fixed part of the layout with both strings empty: 4+1+4+1+4+4.
        if (data.size < 18) return null // Minimum size

        var offset = 0

        try {
            // RREQ ID (4 bytes)
            val rreqId = ((data[offset++].toInt() and 0xFF) shl 24) or
                    ((data[offset++].toInt() and 0xFF) shl 16) or
                    ((data[offset++].toInt() and 0xFF) shl 8) or
                    (data[offset++].toInt() and 0xFF)

            // Destination string
            val destLen = data[offset++].toInt() and 0xFF
            // The length byte is masked with 0xFF, so it reads as 0..255. A string slice that
            // would run past the end of the array makes the whole packet invalid.
            if (offset + destLen > data.size) return null
            val destination = String(data, offset, destLen, Charsets.UTF_8)
            offset += destLen

            // Destination sequence number (4 bytes)
            if (offset + 4 > data.size) return null
            val destSeqNum = ((data[offset++].toInt() and 0xFF) shl 24) or
                    ((data[offset++].toInt() and 0xFF) shl 16) or
                    ((data[offset++].toInt() and 0xFF) shl 8) or
                    (data[offset++].toInt() and 0xFF)

            // Originator string
            if (offset >= data.size) return null
            val origLen = data[offset++].toInt() and 0xFF
            if (offset + origLen > data.size) return null
            val originator = String(data, offset, origLen, Charsets.UTF_8)
            offset += origLen

            // Originator sequence number (4 bytes)
            if (offset + 8 > data.size) return null
            val origSeqNum = ((data[offset++].toInt() and 0xFF) shl 24) or
                    ((data[offset++].toInt() and 0xFF) shl 16) or
                    ((data[offset++].toInt() and 0xFF) shl 8) or
                    (data[offset++].toInt() and 0xFF)

            // Hop count (4 bytes)
            val hopCount = ((data[offset++].toInt() and 0xFF) shl 24) or
                    ((data[offset++].toInt() and 0xFF) shl 16) or
                    ((data[offset++].toInt() and 0xFF) shl 8) or
                    (data[offset].toInt() and 0xFF)

            // Any bytes after the hop count are ignored.
            return RreqPacket(
                rreqId = rreqId,
                destination = destination,
                destinationSeqNum = destSeqNum,
                originator = originator,
                originatorSeqNum = origSeqNum,
                hopCount = hopCount
            )
        } catch (_: Exception) {
            // Any exception raised during decoding is reported as a null packet, the same result
            // the explicit length checks give.
            return null
        }
    }

    /**
     * Encode RREP packet to bytes.
     * Format: [destLen:1][destination:var][destSeq:4][origLen:1][originator:var][hopCount:4][lifetime:8]
     */
    fun encodeRrep(rrep: RrepPacket): ByteArray {
        val destBytes = (rrep.destination ?: "").toByteArray(Charsets.UTF_8)
        val origBytes = (rrep.originator ?: "").toByteArray(Charsets.UTF_8)

        // The layout is a destination length byte, the destination, 4 sequence-number bytes, an
        // originator length byte, the originator, 4 hop-count bytes and 8 lifetime bytes. There is
        // no ID or originator sequence number here, and the Long lifetime is written with shifts
        // from 56 down to 0.
        val buffer = ByteArray(1 + destBytes.size + 4 + 1 + origBytes.size + 4 + 8)
        var offset = 0

        // Destination string
        buffer[offset++] = destBytes.size.toByte()
        destBytes.copyInto(buffer, offset)
        offset += destBytes.size

        // Destination sequence number (4 bytes)
        buffer[offset++] = (rrep.destinationSeqNum shr 24).toByte()
        buffer[offset++] = (rrep.destinationSeqNum shr 16).toByte()
        buffer[offset++] = (rrep.destinationSeqNum shr 8).toByte()
        buffer[offset++] = rrep.destinationSeqNum.toByte()

        // Originator string
        buffer[offset++] = origBytes.size.toByte()
        origBytes.copyInto(buffer, offset)
        offset += origBytes.size

        // Hop count (4 bytes)
        buffer[offset++] = (rrep.hopCount shr 24).toByte()
        buffer[offset++] = (rrep.hopCount shr 16).toByte()
        buffer[offset++] = (rrep.hopCount shr 8).toByte()
        buffer[offset++] = rrep.hopCount.toByte()

        // Lifetime (8 bytes)
        buffer[offset++] = (rrep.lifetimeMs shr 56).toByte()
        buffer[offset++] = (rrep.lifetimeMs shr 48).toByte()
        buffer[offset++] = (rrep.lifetimeMs shr 40).toByte()
        buffer[offset++] = (rrep.lifetimeMs shr 32).toByte()
        buffer[offset++] = (rrep.lifetimeMs shr 24).toByte()
        buffer[offset++] = (rrep.lifetimeMs shr 16).toByte()
        buffer[offset++] = (rrep.lifetimeMs shr 8).toByte()
        buffer[offset] = rrep.lifetimeMs.toByte()

        return buffer
    }

    /**
     * Decode RREP packet from bytes.
     */
    fun decodeRrep(data: ByteArray): RrepPacket? {
        // 18 is the fixed part with both strings empty: 1+4+1+4+8.
        if (data.size < 18) return null // Minimum size

        var offset = 0

        try {
            // Destination string
            val destLen = data[offset++].toInt() and 0xFF
            // After the size test this decoder does no further bounds checks. A length that runs
            // past the end makes String or a byte read throw, and the catch below turns that into
            // null.
            val destination = String(data, offset, destLen, Charsets.UTF_8)
            offset += destLen

            // Destination sequence number (4 bytes)
            val destSeqNum = ((data[offset++].toInt() and 0xFF) shl 24) or
                    ((data[offset++].toInt() and 0xFF) shl 16) or
                    ((data[offset++].toInt() and 0xFF) shl 8) or
                    (data[offset++].toInt() and 0xFF)

            // Originator string
            val origLen = data[offset++].toInt() and 0xFF
            val originator = String(data, offset, origLen, Charsets.UTF_8)
            offset += origLen

            // Hop count (4 bytes)
            val hopCount = ((data[offset++].toInt() and 0xFF) shl 24) or
                    ((data[offset++].toInt() and 0xFF) shl 16) or
                    ((data[offset++].toInt() and 0xFF) shl 8) or
                    (data[offset++].toInt() and 0xFF)

            // Lifetime (8 bytes)
            val lifetimeMs = ((data[offset++].toLong() and 0xFF) shl 56) or
                    ((data[offset++].toLong() and 0xFF) shl 48) or
                    ((data[offset++].toLong() and 0xFF) shl 40) or
                    ((data[offset++].toLong() and 0xFF) shl 32) or
                    ((data[offset++].toLong() and 0xFF) shl 24) or
                    ((data[offset++].toLong() and 0xFF) shl 16) or
                    ((data[offset++].toLong() and 0xFF) shl 8) or
                    (data[offset].toLong() and 0xFF)

            // Bytes after the lifetime are ignored.
            return RrepPacket(
                destination = destination,
                destinationSeqNum = destSeqNum,
                originator = originator,
                hopCount = hopCount,
                lifetimeMs = lifetimeMs
            )
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Encode RERR packet to bytes.
     * Format: [count:4][{destLen:1, destination:var, seqNum:4}...]
     */
    fun encodeRerr(rerr: RerrPacket): ByteArray {
        val destCount = rerr.unreachableDestinations.size
        // A first pass computes the exact size so that one array can be allocated. Each entry
        // costs a length byte, its UTF-8 bytes and a 4-byte sequence number. For "A" and "BC" that
        // is 4 + (1+1+4) + (1+2+4) = 17 bytes.
        var totalSize = 4 // count
        for (dest in rerr.unreachableDestinations) {
            val bytes = (dest.destination ?: "").toByteArray(Charsets.UTF_8)
            totalSize += 1 + bytes.size + 4 // len + string + seqNum
        }

        val buffer = ByteArray(totalSize)
        var offset = 0

        // Destination count (4 bytes)
        buffer[offset++] = (destCount shr 24).toByte()
        buffer[offset++] = (destCount shr 16).toByte()
        buffer[offset++] = (destCount shr 8).toByte()
        buffer[offset++] = destCount.toByte()

        // Unreachable destinations
        for (dest in rerr.unreachableDestinations) {
            // The string is encoded again here instead of being reused from the sizing pass. Both
            // passes must apply the same null-to-empty rule so the offsets match the allocated
            // size.
            val destBytes = (dest.destination ?: "").toByteArray(Charsets.UTF_8)
            buffer[offset++] = destBytes.size.toByte()
            destBytes.copyInto(buffer, offset)
            offset += destBytes.size

            // Sequence number (4 bytes)
            buffer[offset++] = (dest.sequenceNum shr 24).toByte()
            buffer[offset++] = (dest.sequenceNum shr 16).toByte()
            buffer[offset++] = (dest.sequenceNum shr 8).toByte()
            buffer[offset++] = dest.sequenceNum.toByte()
        }

        return buffer
    }

    /**
     * Decode RERR packet from bytes.
     */
    fun decodeRerr(data: ByteArray): RerrPacket? {
        // Only the 4-byte count is mandatory; a count of zero yields a packet with an empty list.
        if (data.size < 4) return null

        var offset = 0

        try {
            // Destination count (4 bytes)
            val destCount = ((data[offset++].toInt() and 0xFF) shl 24) or
                    ((data[offset++].toInt() and 0xFF) shl 16) or
                    ((data[offset++].toInt() and 0xFF) shl 8) or
                    (data[offset++].toInt() and 0xFF)

            // Each entry needs at least 5 bytes, an empty string plus its sequence number, so a
            // count that cannot fit is rejected before the loop. A zero or negative count skips
            // this test, and the loop then runs no times.
            if (destCount > 0 && data.size < 4 + destCount * 5) return null

            // Unreachable destinations
            val destinations = mutableListOf<UnreachableDestination>()
            for (i in 0 until destCount) {
                if (offset >= data.size) return null
                val destLen = data[offset++].toInt() and 0xFF
                // The string and its 4-byte sequence number are checked together, so the reads
                // below never go past the end.
                if (offset + destLen + 4 > data.size) return null
                val destination = String(data, offset, destLen, Charsets.UTF_8)
                offset += destLen

                val seqNum = ((data[offset++].toInt() and 0xFF) shl 24) or
                        ((data[offset++].toInt() and 0xFF) shl 16) or
                        ((data[offset++].toInt() and 0xFF) shl 8) or
                        (data[offset++].toInt() and 0xFF)

                destinations.add(UnreachableDestination(destination, seqNum))
            }

            // Bytes beyond the last declared entry are ignored.
            return RerrPacket(unreachableDestinations = destinations)
        } catch (_: Exception) {
            return null
        }
    }
}
