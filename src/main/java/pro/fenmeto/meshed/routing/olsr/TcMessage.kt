package pro.fenmeto.meshed.routing.olsr

/**
 * TC (Topology Control) message in OLSR protocol.
 * 
 * Broadcast by MPRs to advertise their MPR selector set.
 * Used to build topology information across the network.
 */
data class TcMessage(
    /** Originator of the TC message */
    val originator: String?,
    /** Sequence number (monotonically increasing) */
    val seqNum: Int,
    /** List of nodes that selected this node as MPR */
    val mprSelectors: List<String>
)
