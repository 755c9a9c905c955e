/*
 * Models an AODV route error as the list of destinations that became unreachable. Conversion to
 * and from bytes is delegated to AodvCodec in both directions.
 */
package pro.fenmeto.meshed.routing.aodv

// ============================================================================
// Data Classes
// ============================================================================

/**
 * Route Error (RERR) packet - AODV control message.
 *
 * Sent when a link to next hop fails or a destination becomes unreachable.
 *
 * Wire format: Handled by AodvCodec
 */
data class RerrPacket(
    val unreachableDestinations: List<UnreachableDestination>
) {
    /**
     * Encode RERR to byte array.
     */
    fun encode(): ByteArray = AodvCodec.encodeRerr(this)

    /**
     * Decoding sits on the companion so a packet can be built from raw bytes without an instance.
     * Callers must handle the nullable result.
     */
    companion object {
        /**
         * Decode RERR from byte array.
         */
        fun decode(data: ByteArray): RerrPacket? = AodvCodec.decodeRerr(data)
    }
}
