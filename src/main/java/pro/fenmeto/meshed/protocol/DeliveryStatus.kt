/*
 * Maps each message delivery state to an integer code and back.
 */
package pro.fenmeto.meshed.protocol

/**
 * Delivery status of a message
 */
enum class DeliveryStatus(val value: Int) {
    PENDING(0),
    SENT(1),
    ACKNOWLEDGED(2),
    FAILED(3),
    EXPIRED(4);

    companion object {
        /**
         * Unknown codes fall back to PENDING, so fromValue(9) returns PENDING instead of failing.
         */
        fun fromValue(value: Int) = values().find { it.value == value } ?: PENDING
    }
}
