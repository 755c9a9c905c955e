/*
 * Runs an iterative nearest-node or value lookup on the IO dispatcher. Each round queries up to
 * three unqueried candidates in parallel and merges the nodes they return into a candidate list
 * sorted by XOR distance and capped at 20; those nodes are also added to the routing table. The
 * loop ends when a value arrives, no unqueried candidates remain, or 20 rounds pass.
 */
package pro.fenmeto.meshed.application.dht

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Perform iterative lookup for a key.
 */
internal suspend fun KademliaDht.performIterativeLookup(
    targetKey: ByteArray,
    lookupValue: Boolean
): KademliaDht.LookupResult = withContext(Dispatchers.IO) {
    val state = KademliaDht.LookupState(targetKey)
    val targetKeyStr = encodeKey(targetKey)

    // Initialize with closest known nodes
    val initialNodes = getClosestNodesFromRoutingTable(targetKey, 20)
    state.closest.addAll(initialNodes)

    var iteration = 0
    val maxIterations = 20

    while (iteration < maxIterations) {
        iteration++
        state.hops++

        // Pick nodes to query (up to three closest that are neither queried nor pending)
        val toQuery = state.closest
            .filter { (it.deviceId ?: "") !in state.queried }
            .filter { (it.deviceId ?: "") !in state.pending }
            .take(3)

        // An empty selection means every candidate has been queried, so the lookup has converged.
        if (toQuery.isEmpty()) break

        // Mark as pending
        toQuery.forEach { state.pending.add(it.deviceId ?: "") }

        // Send parallel queries; a failed query yields null
        val responses = toQuery.map { node ->
            async {
                try {
                    if (lookupValue) {
                        sendFindValueRpc(node.deviceId, targetKeyStr)
                    } else {
                        sendFindNodeRpc(node.deviceId, targetKeyStr)
                    }
                } catch (e: Exception) {
                    // Catching inside each async keeps one failing peer from failing awaitAll for
                    // the others.
                    null
                }
            }
        }.awaitAll()

        // Unmark pending
        toQuery.forEach {
            state.pending.remove(it.deviceId ?: "")
            // Failed peers are marked queried too, so they are never retried.
            state.queried.add(it.deviceId ?: "")
        }

        // Process responses
        var foundValue: ByteArray? = null
        var foundOn: String? = null

        responses.filterNotNull().forEach { response ->
            when (response) {
                is KademliaDht.RpcResponse.Nodes -> {
                    for (node in response.nodes) {
                        if ((node.deviceId ?: "") !in state.queried) {
                            addNodeToRoutingTable(node)
                            // Insert in sorted position by distance
                            val distance = xorDistance(targetKey, node.nodeId)
                            // Finds the first entry farther than the new node. With distances 2, 5
                            // and 9, a node at 6 goes to index 2; a node at 10 gets -1 and is
                            // appended only while the list holds fewer than 20.
                            val insertIdx = state.closest.indexOfFirst {
                                compareByteArrays(xorDistance(targetKey, it.nodeId), distance) > 0
                            }
                            if (insertIdx >= 0) {
                                state.closest.add(insertIdx, node)
                            } else if (state.closest.size < 20) {
                                state.closest.add(node)
                            }
                            // Trim to 20
                            if (state.closest.size > 20) {
                                // Drops the farthest entry so the list stays at 20.
                                state.closest.removeAt(state.closest.size - 1)
                            }
                        }
                    }
                }
                is KademliaDht.RpcResponse.Value -> {
                    // If several responses carry a value, the last one processed wins.
                    foundValue = response.value
                    foundOn = response.foundOn
                }
            }
        }

        // The value is checked only after the whole round, so nodes from the other responses are
        // still merged.
        if (foundValue != null) {
            return@withContext KademliaDht.LookupResult(
                closestNodes = state.closest.take(20),
                value = foundValue,
                foundOn = foundOn,
                hops = state.hops
            )
        }
    }

    KademliaDht.LookupResult(
        closestNodes = state.closest.take(20),
        value = null,
        foundOn = null,
        hops = state.hops
    )
}
