/*
 * Picks up to maxPaths paths whose next hops differ, keeping the highest-scored path for each next
 * hop. It also measures how varied the next hops in a path list are.
 */
package pro.fenmeto.meshed.routing.multipath

import pro.fenmeto.meshed.utils.MeshLogger

class PathDisjointAnalyzer(
    private val maxPaths: Int = DEFAULT_MAX_PATHS
) {

    companion object {
        const val DEFAULT_MAX_PATHS = 3
    }

    fun findDisjointPaths(
        allPaths: List<PathInfo>,
        pathScorer: (PathInfo) -> Double
    ): List<PathInfo> {
        if (allPaths.isEmpty()) return emptyList()
        // A single path is returned unchanged, even if its next hop is null.
        if (allPaths.size == 1) return allPaths

        val usedNextHops = mutableSetOf<String>()
        val disjointPaths = mutableListOf<PathInfo>()

        // For example, with maxPaths 3, paths A via X scoring 0.9, B via X scoring 0.8 and C via Y
        // scoring 0.5 yield A and C. Paths with a null next hop are skipped.
        val sortedPaths = allPaths.sortedByDescending { path -> pathScorer(path) }

        // Greedily keep the best-scored path per distinct next hop
        for (path in sortedPaths) {
            val nextHop = path.nextHop ?: continue

            if (nextHop in usedNextHops) continue

            disjointPaths.add(path)
            usedNextHops.add(nextHop)

            if (disjointPaths.size >= maxPaths) {
                break
            }
        }

        if (disjointPaths.size > 1) {
            MeshLogger.d("Multipath: Found ${disjointPaths.size} disjoint paths to ${allPaths.first().destination}")
        }

        return disjointPaths
    }

    fun areDisjoint(path1: PathInfo, path2: PathInfo): Boolean {
        return path1.nextHop != path2.nextHop
    }

    fun calculateDiversityScore(paths: List<PathInfo>): Double {
        if (paths.isEmpty()) return 0.0
        if (paths.size == 1) return 1.0

        // Ratio of distinct next hops to paths: four paths over two next hops give 0.5, and null
        // counts as one distinct value.
        val uniqueNextHops = paths.map { it.nextHop }.toSet().size
        return uniqueNextHops.toDouble() / paths.size
    }
}
