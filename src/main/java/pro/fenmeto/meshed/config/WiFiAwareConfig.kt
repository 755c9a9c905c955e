/*
 * Holds the Wi-Fi Aware discovery and socket settings, checked in init so that a null or blank
 * service name, a port outside 1024..65535, or a non-positive timeout throws
 * IllegalArgumentException.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration for Wi-Fi Aware transport.
 *
 * @property serviceName Service name for Wi-Fi Aware discovery
 * @property port Socket port for data communication
 * @property discoveryTimeoutMs Timeout for discovery in milliseconds
 * @property connectionTimeoutMs Timeout for connection in milliseconds
 */
data class WiFiAwareConfig(
    val serviceName: String? = DEFAULT_SERVICE_NAME,
    val port: Int = DEFAULT_PORT,
    val discoveryTimeoutMs: Long = DEFAULT_DISCOVERY_TIMEOUT_MS,
    val connectionTimeoutMs: Long = DEFAULT_CONNECTION_TIMEOUT_MS
) {
    init {
        // The type is nullable, but null is refused here, so a constructed instance never holds a
        // null or whitespace-only name.
        require(!serviceName.isNullOrBlank()) { "serviceName must not be blank" }
        require(port in 1024..65535) { "port must be between 1024 and 65535" }
        // Timeouts must be at least 1 ms; the defaults are 30 seconds each.
        require(discoveryTimeoutMs > 0) { "discoveryTimeoutMs must be positive" }
        require(connectionTimeoutMs > 0) { "connectionTimeoutMs must be positive" }
    }

    companion object {
        const val DEFAULT_SERVICE_NAME = "mesh-network"
        const val DEFAULT_PORT = 8889
        const val DEFAULT_DISCOVERY_TIMEOUT_MS = 30_000L
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 30_000L
    }
}
