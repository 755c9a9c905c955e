/*
 * Lists a chunk's transfer states with their integer codes.
 */
package pro.fenmeto.meshed.application

/**
 * Chunk delivery status.
 */
enum class ChunkStatus(val value: Int) {
    PENDING(0),      // Waiting to be sent
    SENT(1),         // Sent but waiting for ACK
    ACKNOWLEDGED(2), // ACK received
    FAILED(3);       // Transfer failed

    companion object {
        /**
         * Any unknown code maps to PENDING.
         */
        fun fromValue(value: Int): ChunkStatus =
            values().find { it.value == value } ?: PENDING
    }
}
