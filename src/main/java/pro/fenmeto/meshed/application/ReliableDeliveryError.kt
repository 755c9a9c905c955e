/*
 * Sealed set of reliable-delivery failures: expired or failed for a message id, or disposed.
 */
package pro.fenmeto.meshed.application

/**
 * Errors for reliable delivery operations.
 */
sealed class ReliableDeliveryError : Exception() {
    data class Expired(val messageId: String?) : ReliableDeliveryError()
    data class Failed(val messageId: String?) : ReliableDeliveryError()
    object Disposed : ReliableDeliveryError()
}
