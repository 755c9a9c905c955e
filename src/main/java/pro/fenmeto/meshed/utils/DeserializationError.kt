package pro.fenmeto.meshed.utils

/**
 * Errors that can occur during packet deserialization
 */
sealed class DeserializationError {
    /**
     * Packet data is too small
     */
    data class InvalidSize(val actualSize: Int, val minimumRequired: Int) : DeserializationError()

    /**
     * CRC checksum mismatch - data corrupted
     */
    data class CrcMismatch(val expected: Int, val actual: Int) : DeserializationError()

    /**
     * Buffer overflow prevented during reading
     */
    data class BufferOverflow(val offset: Int, val bufferSize: Int, val requiredBytes: Int) : DeserializationError()

    /**
     * Invalid packet type ordinal
     */
    data class InvalidPacketType(val ordinal: Int) : DeserializationError()

    /**
     * Field length exceeds maximum allowed
     */
    data class InvalidFieldLength(val fieldName: String?, val length: Int, val maxAllowed: Int) : DeserializationError()

    /**
     * Malformed or corrupted data
     */
    data class MalformedData(val reason: String?) : DeserializationError()

    /**
     * Convert error to human-readable message
     */
    fun toMessage(): String = when (this) {
        is InvalidSize -> "Packet too small: $actualSize bytes (minimum $minimumRequired)"
        is CrcMismatch -> "CRC mismatch: expected $expected, got $actual"
        is BufferOverflow -> "Buffer overflow at offset $offset: need $requiredBytes bytes, only ${bufferSize - offset} available"
        is InvalidPacketType -> "Invalid packet type ordinal: $ordinal"
        is InvalidFieldLength -> "Field '$fieldName' length $length exceeds maximum $maxAllowed"
        is MalformedData -> "Malformed data: $reason"
    }
}
