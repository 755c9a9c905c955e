/*
 * Describes which radio transports a device supports and converts that description to and from a
 * compact byte layout. toByteArray writes a big-endian two-byte length and the UTF-8 device id,
 * then one flag byte with a bit per transport, then a two-byte length and the raw Thread
 * credentials. fromByteArray reads the same fields in the same order. Equality compares
 * credentials by content, so a decoded value can match the one that was encoded.
 */
package pro.fenmeto.meshed.core

/**
 * Represents the capabilities of a device's transports.
 */
data class TransportCapability(
    val deviceId: String?,
    val hasBLE: Boolean = true,
    val hasWiFiAware: Boolean = false,
    val hasWiFiDirect: Boolean = false,
    val hasUWB: Boolean = false,
    val hasThread: Boolean = false,
    val threadCredentials: ByteArray? = null
) {
    /**
     * Serialize to bytes.
     */
    fun toByteArray(): ByteArray {
        // A null device id is written with length zero, so it decodes back as an empty string, not
        // null.
        val idBytes = deviceId?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val credBytes = threadCredentials ?: ByteArray(0)
        
        // The size is two length bytes, the id, one flag byte, two length bytes and the
        // credentials. For id "ab" with only BLE and no credentials this is 7 bytes: 0, 2, 0x61,
        // 0x62, 0x01, 0, 0.
        val buffer = ByteArray(2 + idBytes.size + 1 + 2 + credBytes.size)
        var offset = 0
        
        // Device ID length + data
        buffer[offset++] = (idBytes.size shr 8).toByte()
        buffer[offset++] = idBytes.size.toByte()
        System.arraycopy(idBytes, 0, buffer, offset, idBytes.size)
        offset += idBytes.size
        
        // Flags byte
        var flags = 0
        // These bits match the ones tested in fromByteArray. hasBLE and hasUWB together give 0x01
        // or 0x08 = 0x09.
        if (hasBLE) flags = flags or 0x01
        if (hasWiFiAware) flags = flags or 0x02
        if (hasWiFiDirect) flags = flags or 0x04
        if (hasUWB) flags = flags or 0x08
        if (hasThread) flags = flags or 0x10
        buffer[offset++] = flags.toByte()
        
        // Thread credentials length + data
        buffer[offset++] = (credBytes.size shr 8).toByte()
        buffer[offset++] = credBytes.size.toByte()
        if (credBytes.isNotEmpty()) {
            System.arraycopy(credBytes, 0, buffer, offset, credBytes.size)
        }
        
        return buffer
    }
    
    companion object {
        /**
         * Deserialize from bytes.
         */
        fun fromByteArray(data: ByteArray): TransportCapability {
            var offset = 0
            
            // Device ID
            require(data.size >= 2) { "TransportCapability data too short" }
            // Masking with 0xFF stops negative signed bytes from sign-extending, so the bytes
            // 0x01, 0x2C decode as 300.
            val idLen = ((data[offset++].toInt() and 0xFF) shl 8) or (data[offset++].toInt() and 0xFF)
            // Leaves room for the flag byte and the two credential length bytes, so the reads that
            // follow stay in bounds.
            require(idLen <= data.size - offset - 3) { "TransportCapability data too short" }
            val deviceId = String(data, offset, idLen, Charsets.UTF_8)
            offset += idLen
            
            // Flags
            val flags = data[offset++].toInt() and 0xFF
            val hasBLE = (flags and 0x01) != 0
            val hasWiFiAware = (flags and 0x02) != 0
            val hasWiFiDirect = (flags and 0x04) != 0
            val hasUWB = (flags and 0x08) != 0
            val hasThread = (flags and 0x10) != 0
            
            // Thread credentials
            val credLen = ((data[offset++].toInt() and 0xFF) shl 8) or (data[offset++].toInt() and 0xFF)
            // Bytes beyond credLen are ignored. A zero length gives null credentials, so an empty
            // array comes back as null after a round trip.
            require(credLen <= data.size - offset) { "TransportCapability data too short" }
            val credentials = if (credLen > 0) data.copyOfRange(offset, offset + credLen) else null
            
            return TransportCapability(
                deviceId = deviceId,
                hasBLE = hasBLE,
                hasWiFiAware = hasWiFiAware,
                hasWiFiDirect = hasWiFiDirect,
                hasUWB = hasUWB,
                hasThread = hasThread,
                threadCredentials = credentials
            )
        }
    }
    
    /**
     * Returns list of available transport names.
     */
    fun getAvailableTransports(): List<String> = buildList {
        // Names are listed in bit order, from BLE first to Thread last.
        if (hasBLE) add("BLE")
        if (hasWiFiAware) add("WiFi Aware")
        if (hasWiFiDirect) add("WiFi Direct")
        if (hasUWB) add("UWB")
        if (hasThread) add("Thread")
    }
    
    // Compares all fields, credentials by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TransportCapability
        if (deviceId != other.deviceId) return false
        if (hasBLE != other.hasBLE) return false
        if (hasWiFiAware != other.hasWiFiAware) return false
        if (hasWiFiDirect != other.hasWiFiDirect) return false
        if (hasUWB != other.hasUWB) return false
        if (hasThread != other.hasThread) return false
        // Two null credentials count as equal. One null and one present do not.
        if (threadCredentials != null) {
            if (other.threadCredentials == null) return false
            if (!threadCredentials.contentEquals(other.threadCredentials)) return false
        } else if (other.threadCredentials != null) {
            return false
        }
        return true
    }
    
    override fun hashCode(): Int {
        var result = deviceId?.hashCode() ?: 0
        result = 31 * result + hasBLE.hashCode()
        result = 31 * result + hasWiFiAware.hashCode()
        result = 31 * result + hasWiFiDirect.hashCode()
        result = 31 * result + hasUWB.hashCode()
        result = 31 * result + hasThread.hashCode()
        result = 31 * result + (threadCredentials?.contentHashCode() ?: 0)
        return result
    }
}
