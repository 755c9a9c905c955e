/*
 * Maps each capability message kind to the single byte used as the frame header.
 */
package pro.fenmeto.meshed.core

/**
 * Type of capability protocol message.
 */
enum class CapabilityMessageType(val value: Byte) {
    /** Request capabilities from peer */
    REQUEST(1),

    /** Response with capabilities */
    RESPONSE(2),

    /** Update capabilities (broadcast) */
    UPDATE(3),
    ;

    companion object {
        /**
         * An unknown byte, such as 0, yields null.
         */
        fun fromByte(value: Byte): CapabilityMessageType? = entries.firstOrNull { it.value == value }
    }
}
