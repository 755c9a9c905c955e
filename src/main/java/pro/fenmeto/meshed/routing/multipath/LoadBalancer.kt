/*
 * Picks one of several candidate routes using the current strategy and counts selections per
 * destination and next-hop pair. selectPath short-circuits a single candidate, dispatches to a
 * strategy helper, then raises the chosen pair's counter; that counter only falls through
 * decreaseLoad, and LEAST_LOADED reads it back. Round-robin position is kept per destination.
 * Scores and latency come from caller-supplied functions, so no path metrics are stored here.
 */
package pro.fenmeto.meshed.routing.multipath

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.random.Random

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Load balancer for distributing traffic across multiple paths.
 *
 * Implements various strategies for selecting which path to use when
 * multiple paths are available.
 */
class LoadBalancer(
    var strategy: LoadBalanceStrategy = LoadBalanceStrategy.BEST_PATH
) {
    // Round-robin counters
    private val roundRobinCounters = ConcurrentHashMap<String, AtomicInteger>()

    // Load tracking (number of active requests per path)
    private val pathLoad = ConcurrentHashMap<PathKey, AtomicInteger>()

    /**
     * Select a path from available paths based on configured strategy.
     *
     * @param availablePaths List of available paths (must not be empty)
     * @param pathScorer Function to score a path (higher is better)
     * @param qualityGetter Function to get path quality metrics (returns null if no metrics available)
     * @return Selected path
     */
    fun selectPath(
        availablePaths: List<PathInfo>,
        pathScorer: (PathInfo) -> Double,
        qualityGetter: (PathInfo) -> PathQualityMetrics?
    ): PathInfo {
        // An empty list throws IllegalArgumentException with this message.
        require(availablePaths.isNotEmpty()) { "No paths available" }

        // A lone candidate skips the strategy but is still counted, as below.
        if (availablePaths.size == 1) {
            val onlyPath = availablePaths.first()
            pathLoad.getOrPut(PathKey(onlyPath.destination, onlyPath.nextHop)) { AtomicInteger(0) }.incrementAndGet()
            return onlyPath
        }

        // strategy is a var read once per call, so a change applies from the next selection.
        val selectedPath = when (strategy) {
            LoadBalanceStrategy.BEST_PATH -> selectBestPath(availablePaths, pathScorer)
            LoadBalanceStrategy.ROUND_ROBIN -> selectRoundRobin(availablePaths)
            LoadBalanceStrategy.WEIGHTED_RANDOM -> selectWeightedRandom(availablePaths, pathScorer)
            LoadBalanceStrategy.LEAST_LOADED -> selectLeastLoaded(availablePaths)
            LoadBalanceStrategy.LATENCY_BASED -> selectLatencyBased(availablePaths, qualityGetter)
        }

        // Increment load counter
        val pathKey = PathKey(selectedPath.destination, selectedPath.nextHop)
        // The counter is created at 0 on first use, so a new pair reads 1 after its first
        // selection.
        pathLoad.getOrPut(pathKey) { AtomicInteger(0) }.incrementAndGet()

        MeshLogger.d("Multipath: Selected path to ${selectedPath.destination} via ${selectedPath.nextHop} (strategy=$strategy)")

        return selectedPath
    }

    /**
     * Mark a path as completed (decrement load counter).
     */
    fun decreaseLoad(destination: String?, nextHop: String?) {
        val pathKey = PathKey(destination, nextHop)
        // A pair that was never counted stays untracked.
        pathLoad[pathKey]?.decrementAndGet()
    }

    /**
     * Get current load for a path.
     *
     * @return Load count, or 0 if path not tracked
     */
    fun getLoad(destination: String?, nextHop: String?): Int {
        val pathKey = PathKey(destination, nextHop)
        return pathLoad[pathKey]?.get() ?: 0
    }

    /**
     * Reset load counters for all paths.
     */
    fun resetLoadCounters() {
        // Also clears round-robin positions, so each destination restarts at index 0.
        pathLoad.clear()
        roundRobinCounters.clear()
    }

    /**
     * Clear all load balancing data.
     */
    fun clear() {
        pathLoad.clear()
        roundRobinCounters.clear()
    }

    // Strategy implementations

    private fun selectBestPath(
        availablePaths: List<PathInfo>,
        pathScorer: (PathInfo) -> Double
    ): PathInfo {
        // maxByOrNull keeps the earliest of equal scores.
        return availablePaths.maxByOrNull(pathScorer) ?: availablePaths.first()
    }

    private fun selectRoundRobin(availablePaths: List<PathInfo>): PathInfo {
        val destination = availablePaths.first().destination
        val counter = roundRobinCounters.getOrPut(destination) { AtomicInteger(0) }
        // getAndIncrement returns the old value; with three paths, counter values 0, 1, 2, 3 give
        // indices 0, 1, 2, 0.
        val index = Math.floorMod(counter.getAndIncrement(), availablePaths.size)
        return availablePaths[index]
    }

    private fun selectWeightedRandom(
        availablePaths: List<PathInfo>,
        pathScorer: (PathInfo) -> Double
    ): PathInfo {
        // Calculate total weight (sum of scores)
        val scores = availablePaths.map(pathScorer)
        // Scores are computed once, so pathScorer runs once per path.
        val totalScore = scores.sum()

        if (totalScore <= 0) {
            // Fallback to random selection if all scores are 0 or negative
            return availablePaths.random()
        }

        // Select random point in [0, totalScore)
        var randomPoint = Random.nextDouble() * totalScore

        // Find path corresponding to random point
        for (i in availablePaths.indices) {
            // Walks cumulative weights: with scores 1 and 3 (total 4) and a point of 2.5, the
            // first step leaves 1.5 and the second −1.5, choosing the second path.
            randomPoint -= scores[i]
            if (randomPoint <= 0) {
                return availablePaths[i]
            }
        }

        // Fallback (should not reach here)
        return availablePaths.last()
    }

    /**
     * Paths with no counter count as 0; ties go to the earliest path.
     */
    private fun selectLeastLoaded(availablePaths: List<PathInfo>): PathInfo {
        return availablePaths.minByOrNull { path ->
            pathLoad[PathKey(path.destination, path.nextHop)]?.get() ?: 0
        } ?: availablePaths.first()
    }

    private fun selectLatencyBased(
        availablePaths: List<PathInfo>,
        qualityGetter: (PathInfo) -> PathQualityMetrics?
    ): PathInfo {
        // Missing metrics rank as Double.MAX_VALUE, so any measured path beats them; with no
        // metrics at all the first path wins.
        return availablePaths.minByOrNull { path ->
            qualityGetter(path)?.averageLatencyMs ?: Double.MAX_VALUE
        } ?: availablePaths.first()
    }
}
