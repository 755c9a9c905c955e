/*
 * Contract for tracking per-node MTUs alongside a global value, where callers look up, update or
 * remove entries by node id and defaults supply placeholder stats and an empty map.
 */
package pro.fenmeto.meshed.protocol

interface MtuDiscovery {
    fun getMtu(nodeId: String?): Int

    fun updateMtu(nodeId: String?, mtu: Int)

    fun getGlobalMtu(): Int

    fun getMtuStats(): MtuStats {
        // By default the global MTU is reported as the minimum, DEFAULT_MTU as both maximum and
        // average, and the node count as zero.
        return MtuStats(
            minMtu = getGlobalMtu(),
            maxMtu = DEFAULT_MTU,
            avgMtu = DEFAULT_MTU,
            nodeCount = 0
        )
    }

    fun removeMtu(nodeId: String?)

    fun clearAll()

    fun getAllMtus(): Map<String, Int> {
        return emptyMap()
    }

    companion object {
        const val DEFAULT_MTU: Int = 23

        const val PREFERRED_BLE_MTU: Int = 247

        const val MAX_BLE_MTU: Int = 517

        const val ETHERNET_MTU: Int = 1500

        const val IPV6_MTU: Int = 1280

        const val ATT_HEADER_SIZE: Int = 3
    }
}
