package pro.fenmeto.meshed.config

/**
 * Enumeration of available transport types.
 */
enum class TransportType {
    /** Bluetooth Low Energy transport */
    BLE,

    /** Wi-Fi Direct (P2P) transport */
    WIFI_DIRECT,

    /** Wi-Fi Aware (NAN) transport */
    WIFI_AWARE,

    /** Thread mesh transport */
    THREAD,

    /** UWB (Ultra-Wideband) ranging transport */
    UWB,

    /** Hybrid transport combining multiple types */
    HYBRID
}
