package pro.fenmeto.meshed.routing.sprayandwait

import pro.fenmeto.meshed.core.Packet

/**
 * Result of creating a sprayed packet
 */
data class SprayResult(
    val packet: Packet,
    val copiesToGive: Int,
    val copiesToKeep: Int,
    val isWaitPhase: Boolean,
)
