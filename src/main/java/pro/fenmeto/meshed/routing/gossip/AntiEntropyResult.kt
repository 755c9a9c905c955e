package pro.fenmeto.meshed.routing.gossip

import pro.fenmeto.meshed.core.Packet

/**
 * Result of anti-entropy processing with a neighbor.
 *
 * @property messagesToSend Messages that neighbor doesn't have
 * @property messagesToRequest Message IDs we should pull from neighbor
 */
data class AntiEntropyResult(
    val messagesToSend: List<Packet>,
    val messagesToRequest: List<String>
)
