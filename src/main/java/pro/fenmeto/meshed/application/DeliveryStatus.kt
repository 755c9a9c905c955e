/*
 * Lists a message's delivery states with fixed integer codes; unlike the other enums, it has no
 * lookup from a code.
 */
package pro.fenmeto.meshed.application

/**
 * Message delivery status.
 */
enum class DeliveryStatus(val value: Int) {
    PENDING(0),      // Not yet sent
    SENT(1),         // Sent, awaiting acknowledgement
    ACKNOWLEDGED(2), // Acknowledged
    FAILED(3),       // Delivery failed
    EXPIRED(4)       // Message expired
}
