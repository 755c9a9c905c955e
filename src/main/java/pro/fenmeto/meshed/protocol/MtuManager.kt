/*
 * Tracks packet size limits per connection and turns them into usable payload sizes by subtracting
 * each transport's header overhead. Transport configurations registered at construction bound
 * every value, and updateMtu clamps a size, subtracts overhead and stores the result in mtuCache
 * by connection id. Readers such as getEffectiveMtu, calculateFragmentation and the MtuDiscovery
 * methods fall back to 20 bytes (23 minus the 3-byte BLE overhead) when a connection has no entry.
 * discoverPathMtu needs an earlier updateMtu for the same connection; it searches with a
 * caller-supplied probe and writes its result back through updateMtu.
 */
package pro.fenmeto.meshed.protocol

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * MTU (Maximum Transmission Unit) management for optimal packet sizing
 * across different transports and connections.
 */
class MtuManager : MtuDiscovery {
    /**
     * Keyed by connection id. Each updateMtu stores a new MtuInfo, which also resets the
     * lastUpdated time that cleanup checks.
     */
    private val mtuCache = ConcurrentHashMap<String, MtuInfo>()
    /**
     * Keyed by transport name. Registering the same name again replaces the earlier configuration.
     */
    private val transportConfigs = ConcurrentHashMap<String, TransportConfig>()
    /**
     * Holds effective sizes only for connections that finished discoverPathMtu; cleanup, removeMtu
     * and clearAll remove entries here together with mtuCache.
     */
    private val pathMtuCache = ConcurrentHashMap<String, Int>()
    
    companion object {
        // Standard MTU values
        const val MTU_BLE_MIN = 23
        const val MTU_BLE_DEFAULT = 185  // Common BLE MTU
        const val MTU_BLE_DLE = 247      // BLE Data Length Extension
        const val MTU_BLE_EXTENDED = 517 // BLE max
        
        const val MTU_WIFI_DIRECT = 1500  // Standard Ethernet MTU
        const val MTU_WIFI_AWARE = 1500   // Standard Ethernet MTU
        const val MTU_THREAD = 1280       // IPv6 minimum MTU
        const val MTU_UWB = 1024         // UWB typical packet size
        
        // Protocol overhead
        const val OVERHEAD_BLE = 3       // ATT header
        const val OVERHEAD_L2CAP = 4     // L2CAP header
        const val OVERHEAD_IP = 40       // IPv6 header
        const val OVERHEAD_UDP = 8       // UDP header
        
        // PMTU discovery
        const val PMTU_PROBE_SIZE = 1500
        const val PMTU_MIN_SIZE = 68
    }
    
    /**
     * negotiatedMtu is the value after clamping, and effectiveMtu is that value minus the
     * transport overhead, so a BLE size of 185 gives 182.
     */
    data class MtuInfo(
        val transportType: String?,
        val connectionId: String?,
        val negotiatedMtu: Int,
        val effectiveMtu: Int,  // MTU minus protocol overhead
        val lastUpdated: Long = System.currentTimeMillis(),
        val isConfirmed: Boolean = false,
        val probeResults: MutableList<ProbeResult> = mutableListOf()
    )
    
    /**
     * minMtu and maxMtu clamp sizes in updateMtu and set the discovery search range; defaultMtu
     * minus overhead is the payload size that getOptimalMtu and suggestTransport use.
     */
    data class TransportConfig(
        val transportType: String?,
        val defaultMtu: Int,
        val minMtu: Int,
        val maxMtu: Int,
        val overhead: Int,
        val supportsPmtuDiscovery: Boolean
    )
    
    data class ProbeResult(
        val size: Int,
        val success: Boolean,
        val rtt: Long,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    /**
     * Runs before any other method, so these five names always resolve unless they are registered
     * again. Thread's minimum equals its default of 1280, so Thread sizes are never clamped below
     * that.
     */
    init {
        // Initialize default transport configurations
        registerTransport(TransportConfig("BLE", MTU_BLE_DEFAULT, MTU_BLE_MIN, MTU_BLE_EXTENDED, OVERHEAD_BLE, false))
        registerTransport(TransportConfig("WiFi Direct", MTU_WIFI_DIRECT, 576, 9000, OVERHEAD_IP + OVERHEAD_UDP, true))
        registerTransport(TransportConfig("WiFi Aware", MTU_WIFI_AWARE, 576, 9000, OVERHEAD_IP + OVERHEAD_UDP, true))
        registerTransport(TransportConfig("Thread", MTU_THREAD, MTU_THREAD, 1500, OVERHEAD_IP + OVERHEAD_UDP, true))
        registerTransport(TransportConfig("UWB", MTU_UWB, 128, 4096, 8, false))
    }
    
    /**
     * Register a transport configuration
     */
    fun registerTransport(config: TransportConfig) {
        // A configuration with no transport name is dropped without a log entry.
        val type = config.transportType ?: return
        transportConfigs[type] = config
        MeshLogger.d("Registered transport: ${config.transportType} with MTU ${config.defaultMtu}")
    }
    
    /**
     * Update MTU for a connection
     */
    fun updateMtu(transportType: String?, connectionId: String?, negotiatedMtu: Int, confirmed: Boolean = false): Int {
        val config = transportType?.let { transportConfigs[it] }
        if (config == null) {
            MeshLogger.w("Unknown transport type: $transportType")
            // For an unknown transport this returns the raw BLE minimum of 23, with no overhead
            // subtracted, and stores nothing.
            return MTU_BLE_MIN
        }
        
        // Ensure MTU is within bounds
        val clampedMtu = negotiatedMtu.coerceIn(config.minMtu, config.maxMtu)
        // For example, WiFi Direct at 10000 clamps to 9000 and becomes 8952 after 48 bytes of IP
        // and UDP overhead; BLE at 10 clamps to 23 and becomes 20.
        val effectiveMtu = clampedMtu - config.overhead
        
        // With no connection id the size is still computed and returned, but nothing is stored.
        val connId = connectionId ?: return effectiveMtu
        mtuCache[connId] = MtuInfo(
            transportType = transportType,
            connectionId = connId,
            negotiatedMtu = clampedMtu,
            effectiveMtu = effectiveMtu,
            isConfirmed = confirmed
        )
        
        MeshLogger.i("MTU updated for $connectionId: $clampedMtu (effective: $effectiveMtu)")
        return effectiveMtu
    }
    
    /**
     * Get effective MTU for a connection
     */
    fun getEffectiveMtu(connectionId: String?): Int {
        return connectionId?.let { mtuCache[it] }?.effectiveMtu ?: (MTU_BLE_MIN - OVERHEAD_BLE)
    }
    
    /**
     * Get recommended MTU for a transport type
     */
    fun getOptimalMtu(transportType: String?): Int {
        // For an unknown transport this returns 23 with no overhead subtracted, unlike the
        // fallback of 20 in getEffectiveMtu.
        val config = transportType?.let { transportConfigs[it] } ?: return MTU_BLE_MIN
        return config.defaultMtu - config.overhead
    }
    
    /**
     * Perform Path MTU Discovery (PMTU) for a connection
     */
    suspend fun discoverPathMtu(
        connectionId: String?,
        onProbe: suspend (Int) -> ProbeResult
    ): Int {
        // A connection with no earlier updateMtu gets the 20-byte fallback and is never probed.
        val info = connectionId?.let { mtuCache[it] } ?: return MTU_BLE_MIN - OVERHEAD_BLE
        val config = transportConfigs[info.transportType] ?: return info.effectiveMtu
        
        if (!config.supportsPmtuDiscovery) {
            MeshLogger.d("PMTU discovery not supported for ${info.transportType}")
            return info.effectiveMtu
        }
        
        MeshLogger.i("Starting PMTU discovery for $connectionId")
        
        var low = config.minMtu
        // The search is capped at 1500 even when maxMtu allows 9000. For Thread the range is 1280
        // to 1500, so the first probe is 1390.
        var high = minOf(config.maxMtu, PMTU_PROBE_SIZE)
        // If every probe fails, bestMtu stays at minMtu. Each probe halves the range, so 576 to
        // 1500 takes about ten probes.
        var bestMtu = low
        
        // Binary search for optimal MTU
        while (low <= high) {
            val probeMtu = (low + high) / 2
            val result = onProbe(probeMtu)
            info.probeResults.add(result)
            
            if (result.success) {
                bestMtu = probeMtu
                low = probeMtu + 1
                MeshLogger.d("PMTU probe success at $probeMtu bytes, RTT: ${result.rtt}ms")
            } else {
                high = probeMtu - 1
                MeshLogger.d("PMTU probe failed at $probeMtu bytes")
            }
        }
        
        // Update MTU with discovered value
        val effectiveMtu = updateMtu(info.transportType, connectionId, bestMtu, confirmed = true)
        val connId = connectionId ?: return effectiveMtu
        mtuCache[connId]?.probeResults?.addAll(info.probeResults)
        pathMtuCache[connId] = effectiveMtu
        
        MeshLogger.i("PMTU discovery complete for $connectionId: $bestMtu bytes")
        return effectiveMtu
    }
    
    /**
     * Get MTU statistics for a connection
     */
    fun getConnectionStats(connectionId: String?): Map<String, Any>? {
        val info = connectionId?.let { mtuCache[it] } ?: return null
        
        return mapOf(
            "transportType" to (info.transportType ?: "unknown"),
            "negotiatedMtu" to info.negotiatedMtu,
            "effectiveMtu" to info.effectiveMtu,
            "confirmed" to info.isConfirmed,
            "lastUpdated" to info.lastUpdated,
            "probeCount" to info.probeResults.size,
            "successRate" to if (info.probeResults.isNotEmpty()) {
                // Fraction of successful probes, from 0 to 1.
                info.probeResults.count { it.success }.toFloat() / info.probeResults.size
            } else 0f,
            "averageRtt" to if (info.probeResults.isNotEmpty()) {
                // Averages round-trip time over successful probes only.
                info.probeResults.filter { it.success }.map { it.rtt }.average()
            } else 0.0
        )
    }
    
    /**
     * Calculate optimal fragmentation for a message
     */
    fun calculateFragmentation(
        dataSize: Int,
        connectionId: String?
    ): FragmentationInfo {
        val mtu = getEffectiveMtu(connectionId)
        // For example, 50 bytes at a 20-byte MTU gives 3 fragments with a last fragment of 10. A
        // size of 0 gives 0 fragments, and the last-fragment size is then reported as the full
        // MTU.
        val fragmentCount = (dataSize + mtu - 1) / mtu  // Ceiling division
        val lastFragmentSize = if (dataSize % mtu == 0) mtu else dataSize % mtu
        
        // overhead is a flat 8 bytes per fragment and is reported separately, not taken off mtu.
        return FragmentationInfo(
            totalSize = dataSize,
            mtu = mtu,
            fragmentCount = fragmentCount,
            lastFragmentSize = lastFragmentSize,
            overhead = fragmentCount * 8  // Estimate 8 bytes per fragment header
        )
    }
    
    data class FragmentationInfo(
        val totalSize: Int,
        val mtu: Int,
        val fragmentCount: Int,
        val lastFragmentSize: Int,
        val overhead: Int
    )
    
    /**
     * Suggest best transport for data size
     */
    fun suggestTransport(dataSize: Int): String? {
        /**
         * For 1000 bytes, BLE (182) is excluded and UWB (1016), Thread (1232) and both WiFi
         * entries (1452) qualify; UWB wins with the smallest default. Above 1452 bytes no default
         * transport qualifies and the result is null.
         */
        return transportConfigs.entries
            .filter { it.value.defaultMtu - it.value.overhead >= dataSize }
            .minByOrNull { it.value.defaultMtu }  // Prefer smaller MTU transport
            ?.key
    }
    
    /**
     * Clean up stale MTU entries
     */
    fun cleanup(maxAgeMs: Long = 3600000) {
        val now = System.currentTimeMillis()
        // Collects stale entries into a snapshot first and removes them afterwards; age is counted
        // from lastUpdated, with a default limit of one hour.
        val stale = mtuCache.filter { (_, info) ->
            now - info.lastUpdated > maxAgeMs
        }
        
        stale.keys.forEach { connectionId ->
            mtuCache.remove(connectionId)
            pathMtuCache.remove(connectionId)
        }
        
        if (stale.isNotEmpty()) {
            MeshLogger.d("Cleaned up ${stale.size} stale MTU entries")
        }
    }
    
    /**
     * Get global MTU statistics
     */
    fun getGlobalStats(): Map<String, Any> {
        // Groups connections by transport name, giving each name its own count and average.
        val byTransport = mtuCache.values.groupBy { it.transportType }
        
        return mapOf(
            "totalConnections" to mtuCache.size,
            "confirmedMtus" to mtuCache.values.count { it.isConfirmed },
            "averageMtu" to if (mtuCache.isNotEmpty()) {
                mtuCache.values.map { it.effectiveMtu }.average()
            } else 0.0,
            "transportBreakdown" to byTransport.mapValues { (_, infos) ->
                mapOf(
                    "count" to infos.size,
                    "averageMtu" to infos.map { it.effectiveMtu }.average()
                )
            }
        )
    }
    
    // MtuDiscovery interface implementation
    override fun getMtu(nodeId: String?): Int {
        return getEffectiveMtu(nodeId)
    }
    
    override fun updateMtu(nodeId: String?, mtu: Int) {
        // Entries set through the interface are always treated as BLE, so sizes clamp to 23 to 517
        // before 3 bytes are subtracted.
        updateMtu("BLE", nodeId, mtu, confirmed = false)
    }
    
    override fun getGlobalMtu(): Int {
        if (mtuCache.isEmpty()) {
            return MTU_BLE_MIN - OVERHEAD_BLE
        }
        // The smallest effective size is a payload that fits every tracked connection.
        return mtuCache.values.minOfOrNull { it.effectiveMtu } ?: (MTU_BLE_MIN - OVERHEAD_BLE)
    }
    
    override fun getMtuStats(): MtuStats {
        if (mtuCache.isEmpty()) {
            // When the cache is empty, the stats report the raw 23, while a non-empty cache
            // reports effective sizes.
            return MtuStats(
                minMtu = MTU_BLE_MIN,
                maxMtu = MTU_BLE_MIN,
                avgMtu = MTU_BLE_MIN,
                nodeCount = 0
            )
        }
        
        val effectiveMtus = mtuCache.values.map { it.effectiveMtu }
        return MtuStats(
            minMtu = effectiveMtus.minOrNull() ?: MTU_BLE_MIN,
            maxMtu = effectiveMtus.maxOrNull() ?: MTU_BLE_MIN,
            avgMtu = effectiveMtus.average().toInt(),
            nodeCount = mtuCache.size
        )
    }
    
    override fun removeMtu(nodeId: String?) {
        nodeId?.let {
            mtuCache.remove(it)
            pathMtuCache.remove(it)
        }
        MeshLogger.d("Removed MTU entry for node: $nodeId")
    }
    
    override fun clearAll() {
        mtuCache.clear()
        pathMtuCache.clear()
        MeshLogger.d("Cleared all MTU entries")
    }
    
    override fun getAllMtus(): Map<String, Int> {
        // Returns a new map of effective sizes keyed by connection id.
        return mtuCache.mapValues { it.value.effectiveMtu }
    }
}
