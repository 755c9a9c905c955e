/*
 * Carries a route reply's fields as an immutable value that is relayed through copy with a raised
 * hop count; encoding and decoding both pass straight through to AodvCodec.
 */
package pro.fenmeto.meshed.routing.aodv

// =====================================
// AODV Packet Data Structures
// =====================================

/**
 * Route Reply (RREP) packet.
 * Sent back from destination toward originator.
 */
data class RrepPacket(
    val destination: String?,
    val destinationSeqNum: Int,
    val originator: String?,
    val hopCount: Int,
    val lifetimeMs: Long,
) {
    fun encode(): ByteArray = AodvCodec.encodeRrep(this)

    companion object {
        fun decode(data: ByteArray): RrepPacket? = AodvCodec.decodeRrep(data)
    }
}
