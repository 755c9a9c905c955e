/*
 * Gathers top-level mesh settings with defaults: a random UUID string as device id, flooding over
 * BLE, four hops, encryption on.
 */
package pro.fenmeto.meshed.config

import java.util.UUID

data class MeshConfig(
    val deviceId: String? = UUID.randomUUID().toString(),
    val routerType: RouterType = RouterType.FLOODING,
    val transportType: TransportType = TransportType.BLE,
    val batteryMode: BatteryMode = BatteryMode.BALANCED,
    val maxHops: Int = 4,
    val encryptionEnabled: Boolean = true,
    val networkKey: ByteArray? = null,
    val enableBridgeMode: Boolean = false,
    val transportConfig: TransportConfig = TransportConfig(),
    val routerConfig: RouterConfig = RouterConfig(),
    val protocolConfig: ProtocolConfig = ProtocolConfig()
) {
    init {
        // deviceId is nullable in its type, but a null, empty or whitespace-only value throws
        // here.
        require(!deviceId.isNullOrBlank()) { "deviceId must not be blank" }
        require(maxHops > 0) { "maxHops must be positive" }
    }
}
