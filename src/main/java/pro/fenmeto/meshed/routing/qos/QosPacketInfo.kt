/*
 * Pairs a packet with its traffic class and enqueue time so it can sit in a priority-ordered
 * queue. Higher-priority packets come first, equal priorities keep arrival order, and the class's
 * latency limit decides expiry.
 */
package pro.fenmeto.meshed.routing.qos

import pro.fenmeto.meshed.core.Packet

/**
 * Информация о пакете в очереди
 */
data class QosPacketInfo(
    val packet: Packet,
    val trafficClass: TrafficClass,
    val enqueuedAt: Long = System.currentTimeMillis()
) : Comparable<QosPacketInfo> {

    /**
     * Приоритет для сортировки (выше = важнее)
     */
    override fun compareTo(other: QosPacketInfo): Int {
        // Сначала по приоритету
        val priorityDiff = other.trafficClass.priority.compareTo(trafficClass.priority)
        // Arguments are reversed: with priorities 5 and 3, the priority-5 packet compares as
        // smaller, so an ascending sort yields it first.
        if (priorityDiff != 0) return priorityDiff

        // При равном приоритете - FIFO
        return enqueuedAt.compareTo(other.enqueuedAt)
    }

    /**
     * Проверка таймаута доставки
     */
    fun isExpired(): Boolean {
        val age = System.currentTimeMillis() - enqueuedAt
        // The check is strict, so a packet aged exactly maxLatencyMs still counts as fresh.
        return age > trafficClass.maxLatencyMs
    }
}
