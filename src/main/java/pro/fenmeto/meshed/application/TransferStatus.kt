/*
 * Transfer states carry integer codes; fromValue maps a code back, falling back to PENDING when
 * unknown.
 */
package pro.fenmeto.meshed.application

/**
 * Status of a file transfer session.
 */
enum class TransferStatus(val value: Int) {
    PENDING(0),
    IN_PROGRESS(1),
    PAUSED(2),
    COMPLETED(3),
    FAILED(4),
    CANCELLED(5);

    companion object {
        fun fromValue(value: Int): TransferStatus = entries.find { it.value == value } ?: PENDING
    }
}
