package pro.fenmeto.meshed.routing

/**
 * Decision made by routing algorithm about a received packet.
 */
sealed class RoutingDecision {
    /**
     * Packet is for us - deliver to application.
     */
    data object Deliver : RoutingDecision()
    
    /**
     * Packet should be forwarded to the next hop.
     */
    data class Forward(val nextHop: String?) : RoutingDecision()
    
    /**
     * Packet should be dropped with a reason.
     */
    data class Drop(val reason: String?) : RoutingDecision()
}
