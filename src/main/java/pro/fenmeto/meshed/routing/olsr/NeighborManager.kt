/*
 * Keeps the tables of direct and two-hop neighbors that HELLO messages feed. updateFromHello
 * creates or refreshes the sender's entry, decides symmetry by looking for our own id in the
 * sender's list, then records the sender's symmetric neighbors as two-hop entries reached through
 * it. cleanup and removeNeighbor prune both tables, and two-hop entries depend on their
 * via-neighbor still being present. Both tables are concurrent maps. The NeighborInfo objects
 * inside are mutable and shared with anything that reads them through the getters.
 */
package pro.fenmeto.meshed.routing.olsr

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manager for 1-hop and 2-hop neighbors
 * Handles neighbor table updates from HELLO messages and maintenance
 */
class NeighborManager(
    private val deviceId: String?,
    private val neighborHoldTime: Long
) {
    // 1-hop neighbors: nodeId -> NeighborInfo
    private val oneHopNeighbors = ConcurrentHashMap<String, NeighborInfo>()

    // 2-hop neighbors: key = "2hopNodeId:viaNeighborId" -> TwoHopNeighborInfo
    private val twoHopNeighbors = ConcurrentHashMap<String, TwoHopNeighborInfo>()

    /**
     * Update neighbor information from a HELLO message
     */
    fun updateFromHello(hello: HelloMessage, sender: String?) {
        // Update 1-hop neighbor
        @Suppress("UNCHECKED_CAST")
        val neighborInfo = (oneHopNeighbors as ConcurrentMap<String?, NeighborInfo>).getOrPut(sender) {
            // Only builds the entry the first time a sender is seen; later HELLOs reuse the stored
            // object and overwrite its fields below.
            NeighborInfo(sender, LinkStatus.ASYMMETRIC, hello.willingness)
        }

        neighborInfo.lastHello = System.currentTimeMillis()
        // Refreshed on every HELLO, because the constructor value only applies to a newly created
        // entry.
        neighborInfo.willingness = hello.willingness

        // Check if link is symmetric (sender's neighbor list contains us)
        val localNodeId = getLocalNodeId()
        val containsUs = hello.neighbors.any { it.nodeId == localNodeId }
        neighborInfo.isSymmetric = containsUs
        // Example: if the sender lists our id, the link becomes SYMMETRIC; if a later HELLO omits
        // us, it drops back to ASYMMETRIC.
        neighborInfo.linkStatus = if (containsUs) LinkStatus.SYMMETRIC else LinkStatus.ASYMMETRIC

        MeshLogger.d("OLSR: Updated 1-hop neighbor $sender (${neighborInfo.linkStatus}, willingness=${neighborInfo.willingness})")

        // Update 2-hop neighbors based on sender's neighbor list
        updateTwoHopNeighbors(sender, hello.neighbors)
    }

    /**
     * Update 2-hop neighbor information from HELLO message neighbors
     */
    private fun updateTwoHopNeighbors(viaNeighbor: String?, neighbors: List<HelloNeighbor>) {
        val localNodeId = getLocalNodeId()

        // Add symmetric neighbors that are not our 1-hop neighbors and not us, as 2-hop neighbors
        neighbors.forEach { neighbor ->
            if (neighbor.nodeId != localNodeId &&
                !oneHopNeighbors.containsKey(neighbor.nodeId) &&
                neighbor.linkStatus == LinkStatus.SYMMETRIC) {

                // Keying by node and via-neighbor lets one distant node be reachable through
                // several neighbors. A repeated HELLO overwrites the same key, which refreshes its
                // time.
                val key = "${neighbor.nodeId}:$viaNeighbor"
                twoHopNeighbors[key] = TwoHopNeighborInfo(
                    nodeId = neighbor.nodeId,
                    viaNeighbor = viaNeighbor,
                    lastUpdate = System.currentTimeMillis()
                )

                MeshLogger.d("OLSR: Updated 2-hop neighbor ${neighbor.nodeId} via $viaNeighbor")
            }
        }
    }

    /**
     * Mark a neighbor as MPR selector (neighbors that selected us as MPR)
     */
    fun markAsMprSelector(neighborId: String?, isMpr: Boolean) {
        // Ids not already in the direct-neighbor table are ignored, so no entry is created here.
        oneHopNeighbors[neighborId]?.let { neighbor ->
            neighbor.isMpr = isMpr
            MeshLogger.d("OLSR: Neighbor $neighborId MPR selector status: $isMpr")
        }
    }

    /**
     * Get all 1-hop neighbors
     */
    fun getOneHopNeighbors(): Map<String, NeighborInfo> {
        // Snapshot of the map, but the NeighborInfo values are the same live objects, so changing
        // them changes this manager's state.
        return oneHopNeighbors.toMap()
    }

    /**
     * Get all symmetric 1-hop neighbors (valid neighbors)
     */
    fun getSymmetricNeighbors(): Map<String, NeighborInfo> {
        return oneHopNeighbors.filter { it.value.isSymmetric }
    }

    /**
     * Get all 2-hop neighbors
     */
    fun getTwoHopNeighbors(): Map<String, TwoHopNeighborInfo> {
        return twoHopNeighbors.toMap()
    }

    /**
     * Get 2-hop neighbors reachable via a specific 1-hop neighbor
     */
    fun getTwoHopNeighborsVia(viaNeighbor: String?): List<String> {
        // Null can never match a stored via-neighbor string here, so the table is not scanned.
        if (viaNeighbor == null) {
            return emptyList()
        }
        // Each node appears once per via-neighbor, because the table key combines both ids.
        return twoHopNeighbors.values
            .filter { it.viaNeighbor == viaNeighbor }
            .mapNotNull { it.nodeId }
    }

    /**
     * Get MPR selectors (neighbors that use us as MPR)
     */
    fun getMprSelectors(): Set<String> {
        // Reads the flags set by markAsMprSelector.
        return oneHopNeighbors.filter { it.value.isMpr }.keys.toSet()
    }

    /**
     * Remove stale neighbors (timeout expired)
     */
    fun cleanup(): Int {
        var removed = 0

        // Remove stale 1-hop neighbors
        oneHopNeighbors.entries.removeIf { (nodeId, info) ->
            val isStale = info.isStale(neighborHoldTime)
            if (isStale) {
                MeshLogger.d("OLSR: Removed stale 1-hop neighbor $nodeId")
                removed++
            }
            isStale
        }

        // Remove stale 2-hop neighbors
        twoHopNeighbors.entries.removeIf { (_, info) ->
            val isStale = info.isStale(neighborHoldTime)
            if (isStale) {
                MeshLogger.d("OLSR: Removed stale 2-hop neighbor ${info.nodeId} via ${info.viaNeighbor}")
                removed++
            }
            isStale
        }

        // Remove 2-hop neighbors whose via-neighbor was removed
        twoHopNeighbors.entries.removeIf { (_, info) ->
            val viaGone = !oneHopNeighbors.containsKey(info.viaNeighbor)
            if (viaGone) {
                MeshLogger.d("OLSR: Removed 2-hop neighbor ${info.nodeId} (via-neighbor gone)")
                removed++
            }
            viaGone
        }

        // Total across all three passes. A two-hop entry removed as stale is not counted again in
        // the via-gone pass.
        return removed
    }

    /**
     * Manually add a neighbor
     */
    fun addNeighbor(nodeId: String?, metric: Int = 1) {
        @Suppress("UNCHECKED_CAST")
        val neighborInfo = (oneHopNeighbors as ConcurrentMap<String?, NeighborInfo>).getOrPut(nodeId) {
            // Unlike updateFromHello, the link is forced symmetric without any HELLO evidence.
            NeighborInfo(nodeId, LinkStatus.SYMMETRIC)
        }
        neighborInfo.lastHello = System.currentTimeMillis()
        neighborInfo.isSymmetric = true
        neighborInfo.linkStatus = LinkStatus.SYMMETRIC

        MeshLogger.d("OLSR: Manually added 1-hop neighbor $nodeId (metric=$metric)")
    }

    /**
     * Manually remove a neighbor
     */
    fun removeNeighbor(nodeId: String?) {
        val removed = oneHopNeighbors.remove(nodeId)
        if (removed != null) {
            MeshLogger.d("OLSR: Manually removed 1-hop neighbor $nodeId")
        }

        // Also remove any 2-hop entries for this node or reachable via this neighbor
        twoHopNeighbors.entries.removeIf { (_, info) ->
            info.nodeId == nodeId || info.viaNeighbor == nodeId
        }
    }

    /**
     * Clear all neighbor data
     */
    fun clear() {
        oneHopNeighbors.clear()
        twoHopNeighbors.clear()
    }

    /**
     * Get local node ID
     */
    private fun getLocalNodeId(): String {
        return deviceId ?: ""
    }

    /**
     * Default hold time, meant to be passed as neighborHoldTime.
     */
    companion object {
        const val DEFAULT_NEIGHBOR_HOLD_TIME_MS = 9_000L
    }
}
