/*
 * Handles incoming BATMAN IV originator messages. Each packet is decoded, then checked against the
 * local ID and the per-originator sequence history. It is then scored with the sending neighbor's
 * receive quality, written into the route table and, while its TTL allows, sent out again through
 * a callback. SequenceManager decides whether a message is fresh, and its record is updated before
 * the quality tracker and route table see the message, so repeats never reach either of them.
 * There is no transport here: rebroadcasting depends on onRebroadcast being set.
 */
package pro.fenmeto.meshed.routing.batmaniv

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Processes received OGM (Originator Message) packets.
 *
 * This is the core logic of BATMAN IV routing protocol.
 *
 * Workflow for received OGM:
 * 1. Decode OGM message
 * 2. Check if sequence number is newer than last seen
 * 3. If newer: Update sequence, calculate new TQ, update routing table
 * 4. If TTL allows: Rebroadcast with updated TQ
 *
 * @param deviceId Local device ID (to avoid processing own OGMs)
 * @param routeTable Routing table to update
 * @param sequenceManager Sequence number manager
 * @param qualityTracker Neighbor quality tracker
 */
class OgmProcessor(
    private val deviceId: String?,
    private val routeTable: BatmanRouteTable,
    private val sequenceManager: SequenceManager,
    private val qualityTracker: NeighborQualityTracker
) {

    companion object {
        /**
         * Upper end of the quality scale and the divisor in the TQ formula, so a TQ and an RQ that
         * are each at most 255 give a product over 255 that is also at most 255.
         */
        private const val MAX_TQ = 255

        /**
         * Hop penalty in percent.
         *
         * Not applied by rebroadcastOgm, which subtracts a fixed amount instead.
         */
        private const val HOP_PENALTY_PERCENT = 5
    }

    /**
     * Callback for rebroadcasting OGM.
     */
    var onRebroadcast: ((Packet) -> Unit)? = null

    /**
     * Process received OGM packet.
     *
     * Main entry point for OGM processing.
     *
     * @param packet Received OGM packet
     * @param sender Sender node ID (IMMEDIATE neighbor, not originator!)
     */
    fun processOgm(packet: Packet, sender: String?) {
        // 1. Decode OGM
        val ogm = BatmanOgmCodec.decode(packet.payload)
        // An undecodable payload ends processing before any state changes, so it neither updates
        // sequences nor gets rebroadcast.
        if (ogm == null) {
            MeshLogger.w("BATMAN IV: Failed to decode OGM from $sender")
            return
        }

        // 2. Ignore OGMs from self
        if (ogm.originator == deviceId) {
            MeshLogger.d("BATMAN IV: Ignoring OGM from self")
            return
        }

        // 3. Check if sequence number is newer (duplicate detection)
        if (!sequenceManager.isNewerSequence(ogm.originator, ogm.seqNum)) {
            // Old and repeated messages stop here, before the quality tracker counts them or the
            // route table changes. This keeps a flooded OGM from being counted or forwarded more
            // than once per sequence number.
            val lastSeq = sequenceManager.getLastSequence(ogm.originator)
            MeshLogger.d("BATMAN IV: Ignoring old/duplicate OGM from ${ogm.originator} (seq=${ogm.seqNum}, last=$lastSeq)")
            return
        }

        // 4. Update sequence number
        sequenceManager.updateSequence(ogm.originator, ogm.seqNum)

        // 5. Calculate TQ through this neighbor
        //    Formula: TQ_new = TQ_received × RQ / 255
        //    The sender's window counts only its own OGMs: relayed ones carry other originators'
        //    sequence numbers, so they read the sender's current RQ.
        val rq = if (ogm.originator == sender) qualityTracker.addOgm(sender, ogm.seqNum) else qualityTracker.getRQ(sender)
        // Integer arithmetic scales the advertised TQ by the link quality: TQ 200 with RQ 128
        // gives 25600 / 255 = 100 after truncation, and an RQ of 255 passes the TQ through
        // unchanged.
        val newTQ = ogm.tq * rq / MAX_TQ

        MeshLogger.d("BATMAN IV: Received OGM from ${ogm.originator} via $sender: TQ=${ogm.tq}, RQ=$rq, newTQ=$newTQ")

        // 6. Estimate hop count from TQ (rough approximation)
        val hopCount = (MAX_TQ - ogm.tq) / 12 + 1 // Very rough estimate

        // 7. Update routing table
        val updated = routeTable.updateRoute(
            destination = ogm.originator,
            nextHop = sender,
            tq = newTQ,
            hopCount = hopCount
        )

        // Only a true result from updateRoute is logged at info level; the route table alone
        // decides whether this path is taken.
        if (updated) {
            MeshLogger.i("BATMAN IV: Updated route to ${ogm.originator} via $sender (TQ=$newTQ, hops=$hopCount)")
        }

        // 8. Rebroadcast OGM (if TTL allows)
        if (packet.ttl > 1) {
            // Requiring a TTL above 1 means the copy leaves with a TTL of at least 1. The copy
            // carries the path TQ minus 12, floored at 0, so a newTQ of 100 goes out as 88 and a
            // newTQ of 5 goes out as 0.
            rebroadcastOgm(packet, ogm, newTQ)
        }
    }

    /**
     * Rebroadcast OGM with updated TQ.
     *
     * In BATMAN IV, each node rebroadcasts OGMs with:
     * - Updated TQ (path TQ minus a fixed hop penalty)
     * - Decreased TTL
     * - Original originator and sequence number (NOT modified!)
     *
     * @param originalPacket Original received packet
     * @param ogm Decoded OGM
     * @param newTQ Calculated TQ for this path
     */
    private fun rebroadcastOgm(originalPacket: Packet, ogm: BatmanOgmCodec.OgmMessage, newTQ: Int) {
        // Apply a fixed hop penalty to TQ (discourage multi-hop paths), never below 0
        val decreasedTQ = maxOf(0, newTQ - 12)

        // Create rebroadcast packet with updated TQ, sent from this node: a receiver takes the
        // packet's source as its sending neighbor. DO NOT modify originator or sequence number!
        val rebroadcastPacket = originalPacket.copy(
            source = deviceId,
            payload = BatmanOgmCodec.encode(ogm.originator, ogm.seqNum, decreasedTQ),
            ttl = originalPacket.ttl - 1
        )

        // With no callback set, the copy is still built and logged but never sent.
        onRebroadcast?.invoke(rebroadcastPacket)

        MeshLogger.d("BATMAN IV: Rebroadcasted OGM for ${ogm.originator} with TQ=$decreasedTQ (TTL=${rebroadcastPacket.ttl})")
    }
}
