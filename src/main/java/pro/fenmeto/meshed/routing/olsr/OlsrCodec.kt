/*
 * Converts OLSR HELLO and TC messages to and from a compact binary layout. Each text field is
 * written as a one-byte length followed by its bytes, the sequence number as four bytes
 * big-endian, and list counts as two bytes big-endian. Each encoder first adds up the exact buffer
 * size, then writes the fields at a running offset in the same order its decoder reads them back.
 * Decoders return null instead of throwing when the input is too short or malformed. A null
 * originator or id is written with length zero, so it decodes as an empty string.
 */
package pro.fenmeto.meshed.routing.olsr

/**
 * Codec for OLSR message serialization and deserialization.
 */
object OlsrCodec {
    
    /**
     * Encode HELLO message to byte array.
     */
    fun encodeHello(hello: HelloMessage): ByteArray {
        val originatorBytes = hello.originator?.toByteArray() ?: ByteArray(0)
        // The id bytes are measured here only to size the buffer, so the write loop below must
        // produce exactly these lengths for the final offset to land on the end of the array.
        val neighborDataList = hello.neighbors.map { neighbor ->
            val nodeIdBytes = neighbor.nodeId?.toByteArray() ?: ByteArray(0)
            nodeIdBytes
        }
        
        // Calculate total size
        var size = 1 + originatorBytes.size // originator length + content
        size += 4 // seqNum
        size += 1 // willingness
        size += 2 // neighbor count
        
        neighborDataList.forEachIndexed { idx, nodeIdBytes ->
            size += 1 + nodeIdBytes.size // nodeId length + content
            size += 1 // linkStatus
            size += 1 // isMpr
        }
        
        val result = ByteArray(size)
        var offset = 0
        
        // Originator
        result[offset++] = originatorBytes.size.toByte()
        originatorBytes.copyInto(result, offset)
        offset += originatorBytes.size
        
        // SeqNum (big-endian)
        result[offset++] = (hello.seqNum shr 24).toByte()
        // The shift and the truncation to a byte keep one byte at a time, highest first, so seqNum
        // 0x01020304 is written as 01 02 03 04.
        result[offset++] = (hello.seqNum shr 16).toByte()
        result[offset++] = (hello.seqNum shr 8).toByte()
        result[offset++] = hello.seqNum.toByte()
        
        // Willingness
        result[offset++] = hello.willingness.ordinal.toByte()
        
        // Neighbor count
        val neighborCount = hello.neighbors.size
        // Two bytes hold counts up to 65535, so 300 neighbors is written as 0x01 0x2C.
        result[offset++] = (neighborCount shr 8).toByte()
        result[offset++] = neighborCount.toByte()
        
        // Neighbors
        hello.neighbors.forEach { neighbor ->
            val nodeIdBytes = neighbor.nodeId?.toByteArray() ?: ByteArray(0)
            result[offset++] = nodeIdBytes.size.toByte()
            nodeIdBytes.copyInto(result, offset)
            offset += nodeIdBytes.size
            
            // Link status and willingness are stored as enum ordinals, so reordering either enum
            // changes what existing encoded bytes mean.
            result[offset++] = neighbor.linkStatus.ordinal.toByte()
            result[offset++] = if (neighbor.isMpr) 1 else 0
        }
        
        return result
    }
    
    /**
     * Decode HELLO message from byte array.
     */
    fun decodeHello(data: ByteArray): HelloMessage? {
        // 8 bytes is the size of a HELLO with an empty originator and no neighbors. Longer but
        // truncated input still fails inside the try block and yields null.
        if (data.size < 8) return null
        
        return try {
            var offset = 0
            
            // Originator
            val originatorLen = data[offset++].toInt() and 0xFF
            // The length byte above was masked with 0xFF so it reads as unsigned: 0xC8 gives 200,
            // not -56.
            val originator = String(data, offset, originatorLen)
            offset += originatorLen
            
            // SeqNum
            val seqNum = ((data[offset++].toInt() and 0xFF) shl 24) or
                        ((data[offset++].toInt() and 0xFF) shl 16) or
                        ((data[offset++].toInt() and 0xFF) shl 8) or
                        (data[offset++].toInt() and 0xFF)
            
            // Willingness
            val willingnessOrd = data[offset++].toInt() and 0xFF
            // An unknown willingness ordinal falls back to DEFAULT instead of rejecting the whole
            // message.
            val willingness = Willingness.entries.getOrElse(willingnessOrd) { Willingness.DEFAULT }
            
            // Neighbor count
            val neighborCount = ((data[offset++].toInt() and 0xFF) shl 8) or
                                (data[offset++].toInt() and 0xFF)
            
            // Neighbors
            val neighbors = mutableListOf<HelloNeighbor>()
            // No field is bounds-checked on its own. A read past the end throws, and the catch
            // below discards the whole message, while bytes left after the last neighbor are
            // ignored.
            repeat(neighborCount) {
                val nodeIdLen = data[offset++].toInt() and 0xFF
                val nodeId = String(data, offset, nodeIdLen)
                offset += nodeIdLen
                
                val linkStatusOrd = data[offset++].toInt() and 0xFF
                // An unknown link-status ordinal falls back to ASYMMETRIC.
                val linkStatus = LinkStatus.entries.getOrElse(linkStatusOrd) { LinkStatus.ASYMMETRIC }
                
                // Any nonzero byte counts as MPR, not just the 1 that encodeHello writes.
                val isMpr = data[offset++] != 0.toByte()
                
                neighbors.add(HelloNeighbor(nodeId, linkStatus, isMpr))
            }
            
            HelloMessage(originator, seqNum, willingness, neighbors)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Encode TC message to byte array.
     */
    fun encodeTc(tc: TcMessage): ByteArray {
        val originatorBytes = tc.originator?.toByteArray() ?: ByteArray(0)
        val selectorBytesList = tc.mprSelectors.map { it.toByteArray() }
        
        // Calculate total size
        var size = 1 + originatorBytes.size // originator
        // The fixed part of a TC is 7 bytes (length, seqNum, count), which matches the minimum in
        // decodeTc. Each selector adds one length byte plus its content.
        size += 4 // seqNum
        size += 2 // selector count
        selectorBytesList.forEach { size += 1 + it.size }
        
        val result = ByteArray(size)
        var offset = 0
        
        // Originator
        result[offset++] = originatorBytes.size.toByte()
        originatorBytes.copyInto(result, offset)
        offset += originatorBytes.size
        
        // SeqNum
        result[offset++] = (tc.seqNum shr 24).toByte()
        result[offset++] = (tc.seqNum shr 16).toByte()
        result[offset++] = (tc.seqNum shr 8).toByte()
        result[offset++] = tc.seqNum.toByte()
        
        // Selector count
        val selectorCount = tc.mprSelectors.size
        result[offset++] = (selectorCount shr 8).toByte()
        result[offset++] = selectorCount.toByte()
        
        // Selectors
        selectorBytesList.forEach { selectorBytes ->
            result[offset++] = selectorBytes.size.toByte()
            selectorBytes.copyInto(result, offset)
            offset += selectorBytes.size
        }
        
        return result
    }
    
    /**
     * Decode TC message from byte array.
     */
    fun decodeTc(data: ByteArray): TcMessage? {
        // 7 bytes is a TC with an empty originator and no selectors.
        if (data.size < 7) return null
        
        return try {
            var offset = 0
            
            // Originator
            val originatorLen = data[offset++].toInt() and 0xFF
            val originator = String(data, offset, originatorLen)
            offset += originatorLen
            
            // SeqNum
            val seqNum = ((data[offset++].toInt() and 0xFF) shl 24) or
                        ((data[offset++].toInt() and 0xFF) shl 16) or
                        ((data[offset++].toInt() and 0xFF) shl 8) or
                        (data[offset++].toInt() and 0xFF)
            
            // Selector count
            val selectorCount = ((data[offset++].toInt() and 0xFF) shl 8) or
                               (data[offset++].toInt() and 0xFF)
            
            // Selectors
            val mprSelectors = mutableListOf<String>()
            // Selectors are read back in encoded order. As with HELLO, any read past the end
            // throws and becomes null.
            repeat(selectorCount) {
                val selectorLen = data[offset++].toInt() and 0xFF
                val selector = String(data, offset, selectorLen)
                offset += selectorLen
                mprSelectors.add(selector)
            }
            
            TcMessage(originator, seqNum, mprSelectors)
        } catch (e: Exception) {
            null
        }
    }
}
