/*
 * Sealed exception hierarchy for RSP failures; each subclass carries either the affected message
 * id or a congestion reason.
 */
package pro.fenmeto.meshed.protocol.rsp

/**
 * Errors that can occur during RSP operations
 */
sealed class RspError : Exception() {
    data class Expired(val messageId: String?) : RspError()
    data class Failed(val messageId: String?) : RspError()
    data class CongestionControl(val reason: String?) : RspError()
    object Disposed : RspError()
}
