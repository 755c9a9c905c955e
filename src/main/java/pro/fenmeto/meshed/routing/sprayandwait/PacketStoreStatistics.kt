package pro.fenmeto.meshed.routing.sprayandwait

/**
 * Statistics about packet storage.
 *
 * @property storedPackets Number of packets currently stored
 * @property deliveredPackets Number of delivered packet records
 * @property totalCopies Sum of all copies across stored packets
 * @property averageAgeMs Average age of stored packets in milliseconds
 * @property oldestAgeMs Age of oldest stored packet in milliseconds
 */
data class PacketStoreStatistics(
    val storedPackets: Int,
    val deliveredPackets: Int,
    val totalCopies: Int,
    val averageAgeMs: Long,
    val oldestAgeMs: Long
)
