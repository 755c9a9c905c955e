/*
 * Turns symmetric one-hop links and TC topology entries into an undirected graph, searches
 * shortest paths from this device, and keeps the destination, first hop and hop count of each
 * reachable node in a concurrent map. recompute() is the only writer and replaces the whole table
 * on each call, while getRoute() and getRoutingTable() read it between runs. Every edge costs one,
 * so distances are hop counts and link metrics play no part.
 */
package pro.fenmeto.meshed.routing.olsr

import java.util.concurrent.ConcurrentHashMap
import java.util.PriorityQueue
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Computes routing table using Dijkstra's shortest path algorithm.
 */
class RouteComputer(private val deviceId: String) {

    /**
     * Keyed by destination id; recompute() never stores an entry for deviceId itself.
     */
    private val routingTable = ConcurrentHashMap<String, OlsrRoute>()

    /**
     * Recomputes the routing table using Dijkstra's algorithm.
     *
     * @param oneHopNeighbors Current 1-hop symmetric neighbors
     * @param topologyTable Current topology information
     */
    fun recompute(
        oneHopNeighbors: Map<String, NeighborInfo>,
        topologyTable: Map<String, TopologyEntry>
    ) {
        MeshLogger.d("OLSR: Recomputing routing table (1-hop=${oneHopNeighbors.size}, topology=${topologyTable.size})")

        // Build graph from topology information
        val graph = buildGraph(oneHopNeighbors, topologyTable)

        // Run Dijkstra's algorithm from our node
        val routes = dijkstra(deviceId, graph)

        // Dropping destinations absent from the new result means nodes that are no longer
        // reachable lose their routes instead of keeping stale ones.
        routingTable.keys.retainAll(routes.keys)

        // Update routing table
        for ((destination, route) in routes) {
            if (destination != deviceId) {
                routingTable[destination] = route
                MeshLogger.d("OLSR: Route to $destination via ${route.nextHop} (${route.hopCount} hops)")
            }
        }

        MeshLogger.i("OLSR: Routing table computed: ${routingTable.size} routes")
    }

    /**
     * Builds network graph from neighbors and topology table.
     *
     * @param oneHopNeighbors Direct neighbors
     * @param topologyTable Topology information
     * @return Graph as adjacency list
     */
    private fun buildGraph(
        oneHopNeighbors: Map<String, NeighborInfo>,
        topologyTable: Map<String, TopologyEntry>
    ): Map<String, Set<String>> {
        val graph = mutableMapOf<String, MutableSet<String>>()

        // Add edges from symmetric one-hop neighbors
        for ((neighborId, info) in oneHopNeighbors) {
            // Neighbors not flagged symmetric add no edge, so they can never become next hops.
            if (info.isSymmetric) {
                graph.getOrPut(deviceId) { mutableSetOf() }.add(neighborId)
                graph.getOrPut(neighborId) { mutableSetOf() }.add(deviceId)
            }
        }

        // Add edges from topology table (TC messages)
        for (entry in topologyTable.values) {
            // TC entries missing either end are skipped instead of producing half an edge.
            val lastNode = entry.lastNode ?: continue
            val destination = entry.destination ?: continue

            // Add bidirectional edge
            graph.getOrPut(lastNode) { mutableSetOf() }.add(destination)
            // Each advertised link is stored in both directions, so the graph is undirected even
            // though a TC names a last node and a destination.
            graph.getOrPut(destination) { mutableSetOf() }.add(lastNode)
        }

        return graph
    }

    /**
     * Dijkstra's shortest path algorithm.
     *
     * @param source Source node (our device)
     * @param graph Network graph
     * @return Map of destination -> route
     */
    private fun dijkstra(
        source: String,
        graph: Map<String, Set<String>>
    ): Map<String, OlsrRoute> {
        val distance = mutableMapOf<String, Int>()
        val nextHop = mutableMapOf<String, String>()
        val visited = mutableSetOf<String>()

        // Priority queue: (distance, node)
        val queue = PriorityQueue<Pair<Int, String>>(compareBy { it.first })

        // Initialize
        distance[source] = 0
        queue.add(0 to source)

        while (queue.isNotEmpty()) {
            val (dist, node) = queue.poll()

            // The queue may hold several entries for one node; the first one polled carries its
            // shortest distance, and later ones are skipped.
            if (node in visited) continue
            visited.add(node)

            // Process neighbors
            val neighbors = graph[node] ?: continue
            for (neighbor in neighbors) {
                val newDist = dist + 1

                // Because every edge adds 1, the first distance given to a node is already its
                // shortest.
                if (newDist < distance.getOrDefault(neighbor, Int.MAX_VALUE)) {
                    distance[neighbor] = newDist

                    // Set next hop
                    if (node == source) {
                        // Direct neighbors are their own first hop, and deeper nodes inherit the
                        // first hop of the node they were reached from: with this device A and a
                        // path A-B-C, B gets next hop B at distance 1 and C gets next hop B at
                        // distance 2.
                        nextHop[neighbor] = neighbor
                    } else {
                        nextHop[neighbor] = nextHop[node] ?: neighbor
                    }

                    queue.add(newDist to neighbor)
                }
            }
        }

        // Build routes
        val routes = mutableMapOf<String, OlsrRoute>()
        for ((destination, hopCount) in distance) {
            val next = nextHop[destination]
            // The source has distance 0 and no next hop, so it gets no route.
            if (next != null && destination != source) {
                routes[destination] = OlsrRoute(
                    destination = destination,
                    nextHop = next,
                    hopCount = hopCount
                )
            }
        }

        return routes
    }

    /**
     * Gets the route to a destination.
     *
     * @param destination Destination node ID
     * @return Route information or null if no route exists
     */
    fun getRoute(destination: String): OlsrRoute? {
        return routingTable[destination]
    }

    /**
     * Gets all routes.
     *
     * @return Routing table
     */
    fun getRoutingTable(): Map<String, OlsrRoute> {
        // Returns a snapshot copy, so callers do not see later recomputes.
        return routingTable.toMap()
    }

    /**
     * Clears all routes.
     */
    fun clear() {
        routingTable.clear()
    }
}
