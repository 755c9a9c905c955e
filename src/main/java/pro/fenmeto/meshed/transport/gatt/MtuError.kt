package pro.fenmeto.meshed.transport.gatt

/**
 * Error types that can occur during MTU negotiation.
 */
sealed class MtuError {
    /**
     * MTU negotiation failed.
     *
     * @param attemptedMtu MTU that was being negotiated
     * @param retryNumber Current retry attempt
     */
    data class NegotiationFailed(
        val attemptedMtu: Int,
        val retryNumber: Int,
    ) : MtuError()

    /**
     * Max retries reached, using fallback MTU.
     *
     * @param fallbackMtu The fallback MTU being used
     */
    data class MaxRetriesReached(
        val fallbackMtu: Int,
    ) : MtuError()

    /**
     * Timeout waiting for MTU negotiation response.
     *
     * @param timeoutMs Timeout duration in milliseconds
     */
    data class Timeout(
        val timeoutMs: Long,
    ) : MtuError()

    /**
     * MTU value is invalid or unsupported.
     *
     * @param requestedMtu The MTU that was requested
     */
    data class UnsupportedMtu(
        val requestedMtu: Int,
    ) : MtuError()

    /**
     * Returns human-readable error message.
     */
    override fun toString(): String =
        when (this) {
            is NegotiationFailed -> "NegotiationFailed: MTU=$attemptedMtu, retry=$retryNumber"
            is MaxRetriesReached -> "MaxRetriesReached: fallback to $fallbackMtu"
            is Timeout -> "Timeout: ${timeoutMs}ms"
            is UnsupportedMtu -> "UnsupportedMtu: $requestedMtu"
        }
}
