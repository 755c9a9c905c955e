/*
 * Holds Wi-Fi Direct transport settings and checks them once at construction, so any instance that
 * exists already meets every range check below.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration for Wi-Fi Direct transport.
 *
 * @property groupName Name of the Wi-Fi Direct group
 * @property passphrase Password for the Wi-Fi Direct group
 * @property port Port for socket communication
 * @property discoveryTimeoutMs Timeout for device discovery in milliseconds
 * @property connectionTimeoutMs Timeout for socket connection in milliseconds
 */
data class WiFiDirectConfig(
    val groupName: String? = DEFAULT_GROUP_NAME,
    val passphrase: String? = DEFAULT_PASSPHRASE,
    val port: Int = DEFAULT_PORT,
    val discoveryTimeoutMs: Long = DEFAULT_DISCOVERY_TIMEOUT_MS,
    val connectionTimeoutMs: Long = DEFAULT_CONNECTION_TIMEOUT_MS,
) {
    init {
        // The type allows null, but null and whitespace-only names are rejected; the null check
        // lets isNotBlank run on a smart-cast String.
        require(groupName != null && groupName.isNotBlank()) { "groupName must not be blank" }
        // A null passphrase counts as length zero and fails, so seven characters are rejected and
        // eight pass.
        require((passphrase?.length ?: 0) >= 8) { "passphrase must be at least 8 characters" }
        // Ports below 1024 are rejected: 8888 passes, 80 fails.
        require(port in 1024..65535) { "port must be between 1024 and 65535" }
        require(discoveryTimeoutMs > 0) { "discoveryTimeoutMs must be positive" }
        require(connectionTimeoutMs > 0) { "connectionTimeoutMs must be positive" }
    }

    companion object {
        const val DEFAULT_GROUP_NAME = "MeshNetwork"
        const val DEFAULT_PASSPHRASE = "mesh12345678"
        const val DEFAULT_PORT = 8888
        const val DEFAULT_DISCOVERY_TIMEOUT_MS = 30_000L
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 30_000L
    }
}
