package pro.fenmeto.meshed.config

/**
 * Configuration for all transport types.
 *
 * @property bleConfig BLE transport configuration
 * @property wifiDirectConfig Wi-Fi Direct transport configuration
 * @property wifiAwareConfig Wi-Fi Aware transport configuration
 * @property threadConfig Thread transport configuration
 * @property uwbConfig UWB transport configuration
 */
data class TransportConfig(
    val bleConfig: BleTransportConfig = BleTransportConfig(),
    val wifiDirectConfig: WiFiDirectConfig = WiFiDirectConfig(),
    val wifiAwareConfig: WiFiAwareConfig = WiFiAwareConfig(),
    val threadConfig: ThreadConfig = ThreadConfig(),
    val uwbConfig: UwbConfig = UwbConfig()
)
