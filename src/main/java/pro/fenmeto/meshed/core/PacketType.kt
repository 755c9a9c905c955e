/*
 * Enumerates packet kinds, each paired with a fixed integer code.
 */
package pro.fenmeto.meshed.core

/**
 * Packet type for protocol control.
 * 
 * @property value Numeric value of the type
 */
enum class PacketType(val value: Int) {
    /** User data packet */
    DATA(0),
    
    /** Protocol control message */
    CONTROL(1),
    
    /** Originator message */
    OGM(2),
    
    /** Route request */
    ROUTE_REQUEST(3),
    
    /** Route reply */
    ROUTE_REPLY(4),
    
    /** Route error */
    ROUTE_ERROR(5),
    
    /** Acknowledgment */
    ACK(6),
    
    /** Transport bridge announcement */
    BRIDGE(7),
    
    /** Encrypted packet */
    ENCRYPTED(8),
    
    /** Transport capability exchange between hybrid transports */
    CAPABILITY(9);
    
    companion object {
        /**
         * Scans the ten entries in order. An unknown code such as 10 returns null rather than
         * throwing, so callers must handle that case.
         */
        fun fromValue(value: Int): PacketType? = entries.find { it.value == value }
    }
}
