/*
 * Holds the Thread transport settings and rejects any invalid value at construction, so every
 * instance, including one made by copy, has a non-blank name, a 32-character key, and an in-range
 * PAN ID, channel and port; each failed check throws IllegalArgumentException.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration for Thread transport.
 *
 * @property networkName Name of the Thread network
 * @property networkKey 32-character hex string for network encryption
 * @property panId Personal Area Network ID (0x0000-0xFFFF)
 * @property channel IEEE 802.15.4 channel (11-26)
 * @property port Port for mesh communication
 */
data class ThreadConfig(
    val networkName: String? = DEFAULT_NETWORK_NAME,
    val networkKey: String? = DEFAULT_NETWORK_KEY,
    val panId: Int = DEFAULT_PAN_ID,
    val channel: Int = DEFAULT_CHANNEL,
    val port: Int = DEFAULT_PORT
) {
    init {
        require(!networkName.isNullOrBlank()) { "networkName must not be blank" }
        // A null key fails here, since null?.length yields null, which is not equal to 32.
        require(networkKey?.length == 32) { "networkKey must be 32 hex characters (16 bytes)" }
        require(panId in 0..0xFFFF) { "panId must be between 0 and 0xFFFF" }
        require(channel in 11..26) { "channel must be between 11 and 26" }
        require(port in 1024..65535) { "port must be between 1024 and 65535" }
    }

    /**
     * The defaults pass every init check; for example, PAN ID 0x1234 is 4660, which lies within
     * 0..0xFFFF.
     */
    companion object {
        const val DEFAULT_NETWORK_NAME = "MeshThread"
        const val DEFAULT_NETWORK_KEY = "00112233445566778899AABBCCDDEEFF"
        const val DEFAULT_PAN_ID = 0x1234
        const val DEFAULT_CHANNEL = 15
        const val DEFAULT_PORT = 8890
    }
}
