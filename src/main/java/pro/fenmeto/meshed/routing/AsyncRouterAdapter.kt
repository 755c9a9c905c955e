/*
 * Wraps a synchronous Router so it can be awaited from coroutines. Each suspend method switches to
 * Dispatchers.Default, calls the same method on the wrapped router and returns its result. The
 * adapter keeps no state of its own, so every call works on the wrapped router's state.
 */
package pro.fenmeto.meshed.routing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.fenmeto.meshed.core.Packet

/**
 * Coroutine wrapper for Router implementations.
 * Runs router calls on the default coroutine dispatcher.
 */
class AsyncRouterAdapter(
    private val syncRouter: Router
) {
    /**
     * Route packet asynchronously.
     */
    suspend fun routeAsync(packet: Packet): RoutingDecision =
        withContext(Dispatchers.Default) {
            // The caller suspends until route finishes on a Default thread; the decision comes
            // back unchanged, and any exception reaches the caller.
            syncRouter.route(packet)
        }

    /**
     * Update neighbor asynchronously.
     */
    suspend fun updateNeighborAsync(nodeId: String?, metric: Int) =
        withContext(Dispatchers.Default) {
            syncRouter.updateNeighbor(nodeId, metric)
        }

    /**
     * Remove neighbor asynchronously.
     */
    suspend fun removeNeighborAsync(nodeId: String?) =
        withContext(Dispatchers.Default) {
            syncRouter.removeNeighbor(nodeId)
        }

    /**
     * Get routing table asynchronously.
     */
    suspend fun getRoutingTableAsync(): RoutingTable =
        withContext(Dispatchers.Default) {
            syncRouter.getRoutingTable()
        }

    /**
     * Clear routing table asynchronously.
     */
    suspend fun clearAsync() =
        withContext(Dispatchers.Default) {
            syncRouter.clear()
        }

    /**
     * Set event listener.
     */
    fun setEventListener(listener: RouterEventListener) {
        // Not a suspend function, so the listener is set on the caller's own thread with no
        // dispatcher switch.
        syncRouter.setEventListener(listener)
    }

    /**
     * Get underlying sync router.
     */
    fun unwrap(): Router = syncRouter
}
