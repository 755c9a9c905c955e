/*
 * Encodes and decodes a capability protocol frame made of one type byte followed by an optional
 * TransportCapability payload. toByteArray and fromByteArray mirror each other, and an empty
 * payload stands for a null capability.
 */
package pro.fenmeto.meshed.core

/**
 * Wrapper for capability messages sent over transport links.
 *
 * Format: [1 byte type][payload]
 * - Type 1: REQUEST
 * - Type 2: RESPONSE
 * - Type 3: UPDATE
 *
 * @property type Type of message
 * @property capability Capability snapshot (null for empty payloads)
 */
data class CapabilityMessage(
    val type: CapabilityMessageType,
    val capability: TransportCapability?,
) {
    /**
     * Serializes this message to bytes for transmission.
     *
     * @return Byte array containing serialized message
     */
    fun toByteArray(): ByteArray {
        // A null capability becomes an empty payload, so an UPDATE with no capability encodes to
        // the single byte 3.
        val capabilityBytes = capability?.toByteArray() ?: ByteArray(0)
        // The extra slot holds the type byte, so a 4-byte capability gives a 5-byte buffer.
        val buffer = ByteArray(1 + capabilityBytes.size)

        buffer[0] = type.value

        if (capabilityBytes.isNotEmpty()) {
            System.arraycopy(capabilityBytes, 0, buffer, 1, capabilityBytes.size)
        }

        return buffer
    }

    companion object {
        /**
         * Deserializes a capability message from bytes.
         *
         * @param data Message bytes
         * @return Deserialized CapabilityMessage
         * @throws IllegalArgumentException if the message type is unknown
         */
        fun fromByteArray(data: ByteArray): CapabilityMessage {
            // data must hold at least one byte, and an unrecognized type byte raises
            // IllegalArgumentException here.
            val type = CapabilityMessageType.fromByte(data[0])
                ?: throw IllegalArgumentException("Unknown capability message type: ${data[0]}")

            val capability = if (data.size > 1) {
                val capabilityData = data.copyOfRange(1, data.size)
                TransportCapability.fromByteArray(capabilityData)
            } else {
                null
            }

            return CapabilityMessage(type, capability)
        }
    }
}
