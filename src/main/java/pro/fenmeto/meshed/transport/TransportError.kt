/*
 * Defines a sealed family of exceptions for transport failures, where each subtype keeps its
 * failure details as data-class fields and builds its message from them once, at construction.
 * Callers can throw these or wrap them in results, then branch with an exhaustive when over the
 * subtypes. Because every field is a val, the message always matches the fields it was built from.
 */
package pro.fenmeto.meshed.transport

/**
 * Transport-specific errors
 */
sealed class TransportError : Exception() {
    data class ConnectionFailed(val reason: String?, val peerId: String? = null) : TransportError() {
        /**
         * A null peerId falls back to the word "peer", but a null reason is interpolated as the
         * text "null".
         */
        override val message: String? = "Connection failed to ${peerId ?: "peer"}: $reason"
    }
    
    data class ConnectionLost(val peerId: String?) : TransportError() {
        /**
         * There is no fallback here, so a null peerId prints as "null".
         */
        override val message: String? = "Connection lost to peer: $peerId"
    }
    
    data class ConnectionTimeout(val peerId: String?, val timeoutMs: Long) : TransportError() {
        /**
         * The timeout is printed as given, so 5000 becomes "after 5000ms".
         */
        override val message: String? = "Connection timeout to $peerId after ${timeoutMs}ms"
    }
    
    data class SendFailed(val reason: String?, val peerId: String? = null) : TransportError() {
        override val message: String? = "Send failed to ${peerId ?: "peer"}: $reason"
    }
    
    data class ReceiveFailed(val reason: String?) : TransportError() {
        override val message: String? = "Receive failed: $reason"
    }
    
    data class InitializationFailed(val transportType: String?, val reason: String?) : TransportError() {
        override val message: String? = "Failed to initialize $transportType transport: $reason"
    }
    
    data class NotSupported(val feature: String?) : TransportError() {
        override val message: String? = "Feature not supported: $feature"
    }
    
    data class ResourceExhausted(val resource: String?) : TransportError() {
        override val message: String? = "Resource exhausted: $resource"
    }
    
    data class InvalidState(val currentState: String?, val expectedState: String?) : TransportError() {
        override val message: String? = "Invalid state: current=$currentState, expected=$expectedState"
    }
    
    data class PermissionDenied(val permission: String?) : TransportError() {
        override val message: String? = "Permission denied: $permission"
    }
    
    data class SecurityError(val reason: String?) : TransportError() {
        override val message: String? = "Security error: $reason"
    }
    
    data class Unknown(val reason: String?) : TransportError() {
        override val message: String? = "Unknown transport error: $reason"
    }
    
    /**
     * Transport selection and failover errors
     */
    data class NoTransportsAvailable(val reason: String? = "No transports are available") : TransportError() {
        /**
         * The message is exactly the reason, so passing null explicitly gives a null message
         * rather than the default sentence.
         */
        override val message: String? = reason
    }
    
    data class AllTransportsFailed(val errors: Map<String, String>) : TransportError() {
        /**
         * joinToString uses ", " as its separator and follows the map's iteration order, so
         * mapOf("ble" to "off", "wifi" to "timeout") yields "All transports failed: ble: off,
         * wifi: timeout". An empty map leaves nothing after the colon.
         */
        override val message: String? = "All transports failed: " + 
            errors.entries.joinToString { "${it.key}: ${it.value}" }
    }
    
    /**
     * Lifecycle operation errors
     */
    data class StartFailed(
        val transportType: String?,
        val reason: String?,
        override val cause: Throwable? = null
    ) : TransportError() {
        /**
         * Overriding cause exposes the underlying throwable through Throwable.cause, so stack
         * traces show it even though the Exception() constructor never receives it.
         */
        override val message: String? = "Failed to start $transportType: ${reason}"
    }
    
    data class StopFailed(
        val transportType: String?,
        val reason: String?,
        override val cause: Throwable? = null
    ) : TransportError() {
        override val message: String? = "Failed to stop $transportType: ${reason}"
    }
    
    /**
     * Serialization/deserialization errors
     */
    data class DeserializationFailed(
        val transportType: String?,
        val errorDetails: String?
    ) : TransportError() {
        /**
         * Both parts may be null and then print as "null".
         */
        override val message: String? = "Deserialization failed on $transportType: $errorDetails"
    }
}
