package pro.fenmeto.meshed.routing.sprayandwait

/**
 * Statistics for spray phase
 */
data class SprayStatistics(
    val sprayedPackets: Int,
    val waitPackets: Int,
)
