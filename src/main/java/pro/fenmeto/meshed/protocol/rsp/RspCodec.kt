/*
 * Converts an RspMessage to and from a fixed-order binary layout. encode computes the exact size,
 * writes each field into a ByteBuffer and returns its backing array. decode reads the same fields
 * in the same order, so any change to one must be mirrored in the other. When decoding fails,
 * decode returns null instead of throwing.
 */
package pro.fenmeto.meshed.protocol.rsp

import java.nio.ByteBuffer
import pro.fenmeto.meshed.protocol.DeliveryPriority

/**
 * Codec for serializing and deserializing RSP messages to/from byte arrays.
 * Uses a simple binary format.
 */
object RspCodec {
    
    /**
     * Encode an RSP message to bytes.
     */
    fun encode(message: RspMessage): ByteArray {
        // A null id, source or destination is written as an empty string, so decode gives back ""
        // rather than null. Each string is a one-byte length followed by its UTF-8 bytes.
        val idBytes = (message.id ?: "").encodeToByteArray()
        val sourceBytes = (message.source ?: "").encodeToByteArray()
        val destBytes = (message.destination ?: "").encodeToByteArray()
        
        // Calculate total size
        val size = 1 + idBytes.size + // ID length + ID
                   4 +                 // Sequence number
                   1 + sourceBytes.size + // Source length + source
                   1 + destBytes.size +   // Dest length + dest
                   1 +                 // Priority
                   1 +                 // Requires ACK flag
                   8 +                 // Timestamp
                   4 +                 // TTL
                   2 +                 // Data length
                   message.data.size   // Data
        
        // Sized exactly: with an empty id, source and destination and no data, the header alone is
        // 23 bytes. Multi-byte fields use ByteBuffer's default big-endian order, which decode's
        // wrapped buffer also uses.
        val buffer = ByteBuffer.allocate(size)
        
        // Write ID
        buffer.put(idBytes.size.toByte())
        buffer.put(idBytes)
        
        // Write sequence number
        buffer.putInt(message.sequenceNumber)
        
        // Write source
        buffer.put(sourceBytes.size.toByte())
        buffer.put(sourceBytes)
        
        // Write destination
        buffer.put(destBytes.size.toByte())
        buffer.put(destBytes)
        
        // Write priority
        buffer.put(message.priority.value.toByte())
        
        // Write requires ACK
        buffer.put(if (message.requiresAck) 1.toByte() else 0.toByte())
        
        // Write timestamp
        buffer.putLong(message.timestamp)
        
        // Write TTL
        buffer.putInt(message.ttlMs)
        
        // Write data length and data
        buffer.putShort(message.data.size.toShort())
        buffer.put(message.data)
        
        // The backing array holds exactly the encoded bytes because every allocated position has
        // been written.
        return buffer.array()
    }
    
    /**
     * Decode bytes to an RSP message.
     */
    fun decode(data: ByteArray): RspMessage? {
        // Inputs past this check can still fall short of their declared lengths; the catch below
        // turns that into null.
        if (data.size < 23) return null // Minimum message size
        
        return try {
            val buffer = ByteBuffer.wrap(data)
            
            // Read ID
            val idLength = buffer.get().toInt() and 0xFF
            // The length byte is masked with 0xFF, so it reads as 0 to 255: a stored 0xC8 gives
            // 200, not -56.
            val idBytes = ByteArray(idLength).also { buffer.get(it) }
            val id = idBytes.decodeToString()
            
            // Read sequence number
            val sequenceNumber = buffer.int
            
            // Read source
            val sourceLength = buffer.get().toInt() and 0xFF
            val sourceBytes = ByteArray(sourceLength).also { buffer.get(it) }
            val source = sourceBytes.decodeToString()
            
            // Read destination
            val destLength = buffer.get().toInt() and 0xFF
            val destBytes = ByteArray(destLength).also { buffer.get(it) }
            val destination = destBytes.decodeToString()
            
            // Read priority
            val priority = DeliveryPriority.fromValue(buffer.get().toInt() and 0xFF)
            
            // Read requires ACK
            val requiresAck = buffer.get().toInt() == 1
            
            // Read timestamp
            val timestamp = buffer.long
            
            // Read TTL
            val ttlMs = buffer.int
            
            // Read data
            val dataLength = buffer.short.toInt() and 0xFFFF
            // Rejects a data length that runs past the input. Trailing bytes are ignored: with
            // empty strings, 30 bytes declaring 4 data bytes are parsed from the first 27.
            if (data.size < buffer.position() + dataLength) return null
            val messageData = ByteArray(dataLength).also { buffer.get(it) }
            
            // Only a requiresAck byte of exactly 1 decodes as true; any other value decodes as
            // false.
            RspMessage(
                id = id,
                sequenceNumber = sequenceNumber,
                source = source,
                destination = destination,
                data = messageData,
                priority = priority,
                timestamp = timestamp,
                ttlMs = ttlMs,
                requiresAck = requiresAck
            )
        } catch (e: Exception) {
            // Covers buffer underflow when a length prefix claims more bytes than remain, and any
            // other exception thrown while reading.
            null
        }
    }
}
