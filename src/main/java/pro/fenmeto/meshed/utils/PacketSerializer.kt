/*
 * Converts a Packet to a flat byte array and back, using length-prefixed UTF-8 strings, single
 * bytes for the TTL and the type ordinal, a big-endian payload length and timestamp, and a
 * trailing CRC-16. serialize sizes the buffer exactly, writes the fields at a running offset, then
 * checksums every byte written so far and appends the result. deserialize runs in the opposite
 * order: it rejects the input on a bad checksum before parsing anything, then reads the fields
 * back at a running offset. Both directions share calculateCRC16 and the same field order, so any
 * change to either must be made on both sides or previously valid packets will fail to decode.
 */
package pro.fenmeto.meshed.utils

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType

/**
 * Serializes and deserializes mesh network packets to/from byte arrays.
 *
 * Packet format:
 * ```
 * [Source Length: 1 byte]
 * [Source Address: N bytes]
 * [Destination Length: 1 byte]
 * [Destination Address: M bytes]
 * [Packet ID Length: 1 byte]
 * [Packet ID: K bytes]
 * [TTL: 1 byte]
 * [Type: 1 byte] (ordinal of PacketType)
 * [Payload Length: 2 bytes] (big-endian, supports up to 65535 bytes)
 * [Payload: variable]
 * [Timestamp: 8 bytes] (big-endian, milliseconds)
 * [CRC-16: 2 bytes] (big-endian)
 * ```
 */
object PacketSerializer {

    /**
     * Byte count of the trailing checksum; deserialize strips exactly this many bytes before
     * verifying and parsing.
     */
    private const val CRC_SIZE = 2
    private const val MIN_PACKET_SIZE = 10
    private const val MAX_FIELD_LENGTH = 255
    private const val MAX_PAYLOAD_SIZE = 65535 // 2-byte payload length

    /**
     * Serializes a Packet to a byte array.
     *
     * @param packet the packet to serialize
     * @return byte array representation of the packet
     */
    fun serialize(packet: Packet): ByteArray {
        // A null source, destination or id is written as a zero length with no bytes, so it
        // decodes as an empty string rather than null.
        val sourceBytes = packet.source?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val destBytes = packet.destination?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val idBytes = packet.id?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)

        // Exact byte count of everything before the checksum. For a 3-byte source, 4-byte
        // destination, 5-byte id and 10-byte payload this is 4 + 5 + 6 + 1 + 1 + 2 + 10 + 8 = 37,
        // giving a 39-byte array.
        val dataSize = 1 + sourceBytes.size +  // source
                       1 + destBytes.size +    // destination
                       1 + idBytes.size +      // packet ID
                       1 +                     // TTL
                       1 +                     // type
                       2 +                     // payload length (2 bytes)
                       packet.payload.size +   // payload
                       8                       // timestamp
        val result = ByteArray(dataSize + CRC_SIZE)
        var offset = 0

        // Write source
        result[offset++] = sourceBytes.size.toByte()
        // copyInto writes at offset without advancing it, so each copy is followed by an explicit
        // offset bump.
        sourceBytes.copyInto(result, offset)
        offset += sourceBytes.size

        // Write destination
        result[offset++] = destBytes.size.toByte()
        destBytes.copyInto(result, offset)
        offset += destBytes.size

        // Write packet ID
        result[offset++] = idBytes.size.toByte()
        idBytes.copyInto(result, offset)
        offset += idBytes.size

        // Write TTL
        result[offset++] = packet.ttl.toByte()

        // Write type
        result[offset++] = packet.type.ordinal.toByte()

        // Write payload length (2 bytes, big-endian)
        result[offset++] = (packet.payload.size shr 8).toByte()
        // Low byte of the length; together with the preceding high byte, a 300-byte payload is
        // written as 0x01, 0x2C.
        result[offset++] = packet.payload.size.toByte()

        // Write payload
        packet.payload.copyInto(result, offset)
        offset += packet.payload.size

        // Write timestamp (8 bytes, big-endian)
        val timestampMs = packet.timestamp
        // Emits the most significant byte first: i = 7 shifts by 56 and i = 0 by 0, and toByte
        // keeps only the low 8 bits of each shifted value.
        for (i in 7 downTo 0) {
            result[offset++] = (timestampMs shr (i * 8)).toByte()
        }

        // Calculate and write CRC-16
        val crc = calculateCRC16(result, 0, offset)
        // The checksum covers bytes 0 until offset, which is every field except the checksum
        // itself, and is stored high byte first in the last two slots.
        result[offset++] = (crc shr 8).toByte()
        result[offset] = crc.toByte()

        return result
    }

    /**
     * Deserializes a byte array to a Packet.
     *
     * @param data the byte array to deserialize
     * @return Result.success(Packet) if successful, otherwise a failure holding a
     *         DeserializationException that wraps the DeserializationError
     */
    fun deserialize(data: ByteArray): Result<Packet> {
        // Inputs shorter than MIN_PACKET_SIZE plus the checksum are rejected before any indexing,
        // which also guarantees that the two CRC bytes read below exist.
        if (data.size < MIN_PACKET_SIZE + CRC_SIZE) {
            return Result.failure(DeserializationException(DeserializationError.InvalidSize(data.size, MIN_PACKET_SIZE + CRC_SIZE)))
        }

        // Verify CRC
        val packetData = data.copyOfRange(0, data.size - CRC_SIZE)
        // Rebuilds the stored checksum from the last two bytes, masking each with 0xFF so that
        // bytes of 0x80 and above are not sign-extended into negative ints.
        val receivedCRC = ((data[data.size - 2].toInt() and 0xFF) shl 8) or
                          (data[data.size - 1].toInt() and 0xFF)
        // Recomputed over the same span that serialize checksummed, so an unmodified array always
        // matches.
        val calculatedCRC = calculateCRC16(packetData, 0, packetData.size)

        // The checksum is verified before any field is parsed, so the structural errors below are
        // only reported for inputs whose CRC already matches.
        if (receivedCRC != calculatedCRC) {
            return Result.failure(DeserializationException(DeserializationError.CrcMismatch(calculatedCRC, receivedCRC)))
        }

        // offset walks packetData in the order serialize wrote it. Each variable-length field is
        // guarded twice: first that its length byte exists, then that the declared number of bytes
        // fits.
        var offset = 0

        // Read source
        if (offset >= packetData.size) {
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, 1)))
        }
        // The unsigned length byte ranges from 0 to 255, and a zero length yields an empty string.
        val sourceLen = packetData[offset++].toInt() and 0xFF
        if (sourceLen > MAX_FIELD_LENGTH) {
            return Result.failure(DeserializationException(DeserializationError.InvalidFieldLength("source", sourceLen, MAX_FIELD_LENGTH)))
        }
        if (offset + sourceLen > packetData.size) {
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, sourceLen)))
        }
        val source = String(packetData, offset, sourceLen, Charsets.UTF_8)
        offset += sourceLen

        // Read destination
        if (offset >= packetData.size) {
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, 1)))
        }
        val destLen = packetData[offset++].toInt() and 0xFF
        if (destLen > MAX_FIELD_LENGTH) {
            return Result.failure(DeserializationException(DeserializationError.InvalidFieldLength("destination", destLen, MAX_FIELD_LENGTH)))
        }
        if (offset + destLen > packetData.size) {
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, destLen)))
        }
        val destination = String(packetData, offset, destLen, Charsets.UTF_8)
        offset += destLen

        // Read packet ID
        if (offset >= packetData.size) {
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, 1)))
        }
        val idLen = packetData[offset++].toInt() and 0xFF
        if (idLen > MAX_FIELD_LENGTH) {
            return Result.failure(DeserializationException(DeserializationError.InvalidFieldLength("id", idLen, MAX_FIELD_LENGTH)))
        }
        if (offset + idLen > packetData.size) {
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, idLen)))
        }
        val id = String(packetData, offset, idLen, Charsets.UTF_8)
        offset += idLen

        // Read TTL, type and payload length
        if (offset + 4 > packetData.size) {
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, 4)))
        }

        // The TTL is read unsigned, so it is always in the range 0 to 255.
        val ttl = packetData[offset++].toInt() and 0xFF
        val typeOrdinal = packetData[offset++].toInt() and 0xFF

        // The type byte is an index into PacketType.entries, so reordering or inserting enum
        // constants changes how existing bytes decode. An index past the last entry yields
        // InvalidPacketType.
        val type = PacketType.entries.getOrNull(typeOrdinal)
            ?: return Result.failure(DeserializationException(DeserializationError.InvalidPacketType(typeOrdinal)))

        // Read payload length (2 bytes, big-endian)
        val payloadSize = ((packetData[offset++].toInt() and 0xFF) shl 8) or
                          (packetData[offset++].toInt() and 0xFF)
        if (payloadSize > MAX_PAYLOAD_SIZE) {
            return Result.failure(DeserializationException(DeserializationError.InvalidFieldLength("payload", payloadSize, MAX_PAYLOAD_SIZE)))
        }

        // The payload and the fixed 8-byte timestamp must both fit. This single check is what
        // keeps the unchecked timestamp loop below in bounds.
        if (offset + payloadSize + 8 > packetData.size) { // +8 for timestamp
            return Result.failure(DeserializationException(DeserializationError.BufferOverflow(offset, packetData.size, payloadSize + 8)))
        }

        // Copies the payload so the returned Packet does not share the input array.
        val payload = packetData.copyOfRange(offset, offset + payloadSize)
        offset += payloadSize

        // Read timestamp (8 bytes, big-endian)
        var timestampMs = 0L
        for (i in 0..7) {
            // Shifts the accumulator left one byte per step and ORs in the next unsigned byte,
            // which undoes serialize's most-significant-first order.
            timestampMs = (timestampMs shl 8) or (packetData[offset++].toLong() and 0xFF)
        }

        val packet = Packet(
            id = id,
            source = source,
            destination = destination,
            payload = payload,
            ttl = ttl,
            type = type,
            timestamp = timestampMs
        )

        return Result.success(packet)
    }

    /**
     * Deserializes a byte array to a Packet (nullable version).
     *
     * @param data the byte array to deserialize
     * @return Packet if successful, null if deserialization fails
     */
    @Deprecated("Use deserialize(ByteArray): Result<Packet, DeserializationError> for better error handling",
                ReplaceWith("deserialize(data).getOrNull()"))
    /**
     * Turns every failure into null, discarding which DeserializationError occurred.
     */
    fun deserializeNullable(data: ByteArray): Packet? {
        return deserialize(data).getOrNull()
    }

    /**
     * Calculates a CRC-16 checksum.
     *
     * Uses polynomial 0x8005.
     * Initial value: 0xFFFF
     *
     * @param data the byte array to calculate checksum for
     * @param start start offset
     * @param length number of bytes to process
     * @return 16-bit CRC value
     */
    private fun calculateCRC16(data: ByteArray, start: Int, length: Int): Int {
        // The register starts at all ones and processes data bits most significant first, with no
        // final XOR and no bit reflection.
        var crc = 0xFFFF
        val polynomial = 0x8005

        for (i in start until start + length) {
            // Each input byte is XORed into the upper half of the register before eight
            // shift-and-divide steps.
            crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
            for (j in 0..7) {
                // Only bit 15 decides whether the polynomial is XORed in. Starting from 0xFFFF,
                // the byte 0xFF turns the register into 0x00FF; bit 15 is never set during the
                // eight shifts, and the register ends as 0xFF00.
                crc = if ((crc and 0x8000) != 0) {
                    (crc shl 1) xor polynomial
                } else {
                    crc shl 1
                }
            }
            // Bits pushed above bit 15 never shift back down and are never tested, so masking once
            // per byte gives the same 16-bit result as masking after every shift.
            crc = crc and 0xFFFF
        }

        return crc
    }
}
