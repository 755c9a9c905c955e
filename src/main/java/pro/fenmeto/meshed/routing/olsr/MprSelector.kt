/*
 * Chooses a subset of symmetric one-hop neighbors, the MPRs, so that every two-hop node is reached
 * through at least one of them. calculateMprSet first builds a via-neighbor coverage map from the
 * two-hop table. It then takes every neighbor that is the sole path to some node, and greedily
 * adds the best-ranked remaining candidate until nothing is left uncovered. The result replaces
 * the concurrent key set that getMprSet copies and isMpr reads.
 */
package pro.fenmeto.meshed.routing.olsr

import java.util.concurrent.ConcurrentHashMap

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * MPR (Multipoint Relay) Selector.
 *
 * Implements MPR selection algorithm to reduce TC flooding overhead by limiting
 * the number of nodes that forward TC messages.
 *
 * A node is selected as MPR if it provides the best coverage to 2-hop neighbors.
 *
 * Selection algorithm:
 * 1. Select neighbors that are the ONLY path to some 2-hop neighbors
 * 2. Iteratively select neighbor that provides best coverage of remaining 2-hop neighbors
 * 3. Consider willingness: prioritize nodes with higher willingness
 * 4. Stop when all 2-hop neighbors are covered
 */
class MprSelector {

    // Current MPR set
    private val mprSetKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * Get the current MPR set.
     */
    fun getMprSet(): Set<String> = mprSetKeys.toSet()

    /**
     * Calculate MPR set from one-hop and two-hop neighbors.
     *
     * @param oneHopNeighbors Map of 1-hop neighbors (nodeId → NeighborInfo)
     * @param twoHopNeighbors Map of 2-hop neighbors (nodeId → TwoHopNeighborInfo)
     * @return Set of nodeIds selected as MPRs
     */
    fun calculateMprSet(
        oneHopNeighbors: Map<String, NeighborInfo>,
        twoHopNeighbors: Map<String, TwoHopNeighborInfo>
    ): Set<String> {
        // The set is built locally and published to mprSetKeys only once the calculation ends.
        val newMprSet = mutableSetOf<String>()

        // Only consider symmetric neighbors (bidirectional links only)
        val symmetricNeighbors = oneHopNeighbors
            .filter { it.value.isSymmetric }
            .filter { it.value.willingness != Willingness.NEVER }

        // With no symmetric, willing neighbor, the stored set is cleared and empty is returned,
        // even when two-hop entries exist.
        if (symmetricNeighbors.isEmpty()) {
            mprSetKeys.clear()
            MeshLogger.d("OLSR: No symmetric neighbors, MPR set empty")
            return emptySet()
        }

        // Build coverage map: viaNeighbor → set of 2-hop nodeIds
        val coverageMap = buildCoverageMap(twoHopNeighbors)
            .filterKeys { it in symmetricNeighbors }

        // Get all 2-hop neighbor IDs
        val allTwoHopNeighbors = twoHopNeighbors.values
            .map { it.nodeId }
            .toSet()

        // Track which 2-hop neighbors are not yet covered
        val uncovered = allTwoHopNeighbors.toMutableSet()

        MeshLogger.d("OLSR: Calculating MPR set for ${allTwoHopNeighbors.size} 2-hop neighbors")

        // Step 1: Select neighbors that are only path to some 2-hop neighbor
        for ((neighborId, covered) in coverageMap) {
            for (twoHopId in covered) {
                // Counts how many via-neighbors list this two-hop node, rescanning the whole map
                // for each node.
                val pathsToTwoHop = coverageMap.count { it.value.contains(twoHopId) }
                if (pathsToTwoHop == 1) {
                    // This is the ONLY path to twoHopId, must select this neighbor
                    newMprSet.add(neighborId)
                    uncovered.removeAll(covered)
                    MeshLogger.d("OLSR: Added $neighborId to MPR (only path to $twoHopId)")
                }
            }
        }

        // Step 2: Iteratively select neighbor with best coverage
        while (uncovered.isNotEmpty()) {
            // Only symmetric, willing neighbors not yet chosen qualify, and only if they still
            // cover at least one uncovered node.
            val candidates = symmetricNeighbors
                .filterKeys { it !in newMprSet }
                .mapNotNull { (neighborId, info) ->
                    val covered = coverageMap[neighborId] ?: emptySet()
                    val uncoveredByThis = covered.intersect(uncovered)
                    if (uncoveredByThis.isEmpty()) {
                        null
                    } else {
                        Triple(neighborId, info, uncoveredByThis)
                    }
                }

            // The two-hop nodes left uncovered stay so, and the partial set is still stored and
            // returned below.
            if (candidates.isEmpty()) {
                // Cannot cover all 2-hop neighbors
                MeshLogger.w("OLSR: Cannot cover all 2-hop neighbors, ${uncovered.size} remain")
                break
            }

            // Select candidate with highest willingness and best coverage
            val best = candidates.maxWithOrNull(
                compareBy(
                    { it.second.willingness.ordinal },
                    { it.third.size }
                )
            )!!

            val (neighborId, info, covered) = best
            newMprSet.add(neighborId)
            uncovered.removeAll(covered)

            MeshLogger.d("OLSR: Added $neighborId to MPR (covers ${covered.size} 2-hop neighbors, willingness=${info.willingness})")
        }

        // Update MPR set
        mprSetKeys.clear()
        mprSetKeys.addAll(newMprSet)

        MeshLogger.i("OLSR: MPR set calculated: ${mprSetKeys.size} MPRs selected")
        return newMprSet
    }

    /**
     * Build coverage map: viaNeighbor → set of 2-hop nodeIds
     */
    private fun buildCoverageMap(
        twoHopNeighbors: Map<String, TwoHopNeighborInfo>
    ): Map<String, Set<String>> {
        val coverageMap = mutableMapOf<String, MutableSet<String>>()

        // Entries lacking a via neighbor or a node id are skipped. Each via neighbor maps to the
        // distinct two-hop ids reachable through it.
        for ((_, twoHop) in twoHopNeighbors) {
            val viaNeighbor = twoHop.viaNeighbor ?: continue
            val nodeId = twoHop.nodeId ?: continue
            coverageMap.getOrPut(viaNeighbor) { mutableSetOf() }.add(nodeId)
        }

        return coverageMap
    }

    /**
     * Check if a node is an MPR.
     */
    fun isMpr(neighborId: String): Boolean = mprSetKeys.contains(neighborId)

    /**
     * Clear MPR set.
     */
    fun clear() {
        // Afterwards getMprSet returns empty and isMpr returns false until the next calculation.
        mprSetKeys.clear()
    }
}
