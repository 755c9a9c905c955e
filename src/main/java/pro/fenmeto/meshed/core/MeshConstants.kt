/*
 * Collects shared string keys for transports and routers, plus default tuning values used across
 * the mesh library.
 */
package pro.fenmeto.meshed.core

/**
 * Mesh library constants
 */
object MeshConstants {
    const val BROADCAST_ADDRESS = "broadcast"

    /**
     * Identifier strings for each supported transport kind.
     */
    object Transports {
        const val BLE = "ble"
        const val WIFI_DIRECT = "wifiDirect"
        const val WIFI_AWARE = "wifiAware"
        const val THREAD = "thread"
        const val UWB = "uwb"
    }

    /**
     * Identifier strings for each routing strategy.
     */
    object Routers {
        const val FLOODING = "flooding"
        const val BATMAN = "batman"
        const val AODV = "aodv"
        const val OLSR = "olsr"
        const val GOSSIP = "gossip"
        const val QOS = "qos"
        const val MULTIPATH = "multipath"
        const val HIERARCHICAL = "hierarchical"
        const val SPRAY_AND_WAIT = "spray_and_wait"
    }

    /**
     * Default TTL, retry count and timeout; TIMEOUT_MS is in milliseconds, so 5000L is five
     * seconds.
     */
    object Defaults {
        const val TTL = 5
        const val MAX_RETRIES = 3
        const val TIMEOUT_MS = 5000L
    }
}
