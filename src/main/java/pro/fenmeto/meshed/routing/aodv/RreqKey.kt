package pro.fenmeto.meshed.routing.aodv

/**
 * Key for tracking seen RREQs
 */
internal data class RreqKey(
    val originator: String?,
    val rreqId: Int,
)
