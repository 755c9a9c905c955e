/*
 * Holds one route request as an immutable value; processors derive forwarded copies with copy, and
 * byte conversion in both directions delegates to AodvCodec.
 */
package pro.fenmeto.meshed.routing.aodv

/**
 * Route Request (RREQ) packet.
 * Broadcast to find route to destination.
 */
data class RreqPacket(
    val rreqId: Int,
    val destination: String?,
    val destinationSeqNum: Int,
    val originator: String?,
    val originatorSeqNum: Int,
    val hopCount: Int,
) {
    fun encode(): ByteArray = AodvCodec.encodeRreq(this)

    companion object {
        fun decode(data: ByteArray): RreqPacket? = AodvCodec.decodeRreq(data)
    }
}
