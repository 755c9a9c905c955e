/*
 * Maps acknowledgment stages to the integer codes written as the first byte of an encoded
 * Acknowledgment, with unknown codes read as RECEIVED.
 */
package pro.fenmeto.meshed.application

/**
 * Acknowledgment type enumeration
 */
enum class AckType(val value: Int) {
    /** Message received by node */
    RECEIVED(0),
    /** Message delivered to recipient's device */
    DELIVERED(1),
    /** Message read by recipient */
    READ(2);

    companion object {
        /**
         * Get AckType from its numeric value, falling back to RECEIVED
         */
        fun fromValue(value: Int): AckType = values().firstOrNull { it.value == value } ?: RECEIVED
    }
}
