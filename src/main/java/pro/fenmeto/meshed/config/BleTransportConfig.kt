/*
 * Holds scan, connection and packet-size settings for a Bluetooth LE transport as an immutable
 * value, validated once in init. The UUID fields are nullable strings that init never checks, so
 * null or malformed text passes here.
 */
package pro.fenmeto.meshed.config

data class BleTransportConfig(
    val scanDurationMs: Long = DEFAULT_SCAN_DURATION_MS,
    val scanIntervalMs: Long = DEFAULT_SCAN_INTERVAL_MS,
    val connectionTimeoutMs: Long = DEFAULT_CONNECTION_TIMEOUT_MS,
    val mtuSize: Int = DEFAULT_MTU_SIZE,
    val writeCharacteristicUuid: String? = DEFAULT_WRITE_CHARACTERISTIC_UUID,
    val serviceUuid: String? = DEFAULT_SERVICE_UUID,
) {
    /**
     * Fields are checked one by one, not against each other, so the default scan duration of 10000
     * ms longer than the 5000 ms interval is accepted.
     */
    init {
        require(scanDurationMs > 0) { "scanDurationMs must be positive" }
        require(scanIntervalMs > 0) { "scanIntervalMs must be positive" }
        require(connectionTimeoutMs > 0) { "connectionTimeoutMs must be positive" }
        // The range is inclusive: 23 and 512 pass, while 22 or 513 throws
        // IllegalArgumentException.
        require(mtuSize in 23..512) { "mtuSize must be between 23 and 512" }
    }

    companion object {
        const val DEFAULT_SCAN_DURATION_MS = 10000L
        const val DEFAULT_SCAN_INTERVAL_MS = 5000L
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 30000L
        const val DEFAULT_MTU_SIZE = 247
        const val DEFAULT_WRITE_CHARACTERISTIC_UUID = "00002A3D-0000-1000-8000-00805F9B34FB"
        const val DEFAULT_SERVICE_UUID = "0000180D-0000-1000-8000-00805F9B34FB"
    }
}
