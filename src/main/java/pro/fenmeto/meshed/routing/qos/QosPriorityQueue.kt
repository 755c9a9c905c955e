/*
 * Schedules outgoing packets by traffic class: enqueue puts each packet into its class's
 * PriorityBlockingQueue, and dequeue walks the classes from highest priority down, discarding
 * expired heads before returning the first live packet. When a class queue has reached
 * maxQueueSize, admission control first frees expired packets, otherwise evicts one packet from a
 * strictly lower class. Every drop is reported through the optional onPacketDropped callback and
 * logged.
 */
package pro.fenmeto.meshed.routing.qos

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.utils.MeshLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue

/**
 * Priority queue for QoS-based packet scheduling with admission control.
 * Implements strict priority scheduling: higher priority queues are always processed first.
 *
 * Features:
 * - One priority queue per traffic class
 * - Admission control (drop lower-priority traffic when queue is full)
 * - Per-queue size limits
 * - Timeout-aware (drop expired packets)
 */
class QosPriorityQueue(
    private val maxQueueSize: Int = DEFAULT_MAX_QUEUE_SIZE
) {
    companion object {
        /**
         * The limit is checked per traffic class, not against the total across all queues.
         */
        const val DEFAULT_MAX_QUEUE_SIZE = 1000
    }

    // One priority queue per traffic class
    private val queues: ConcurrentHashMap<TrafficClass, PriorityBlockingQueue<QosPacketInfo>> = ConcurrentHashMap()

    // Callback for dropped packets
    var onPacketDropped: ((Packet, String) -> Unit)? = null

    /**
     * Every class gets a queue here and the map is never shrunk, so the later lookups never take
     * their null fallback.
     */
    init {
        // Initialize queues for all traffic classes
        TrafficClass.entries.forEach { tc ->
            queues[tc] = PriorityBlockingQueue()
        }
    }

    /**
     * Adds a packet to the appropriate priority queue.
     * Returns true if the packet was enqueued, false if it was dropped.
     */
    fun enqueue(packet: Packet, trafficClass: TrafficClass): Boolean {
        val queue = queues[trafficClass] ?: return false

        // Check admission control before enqueuing
        if (queue.size >= maxQueueSize) {
            // Queue is full, try admission control
            val admitted = performAdmissionControl(trafficClass, packet)
            // A failed admission has already reported the incoming packet through onPacketDropped,
            // so enqueue adds no second notification.
            if (!admitted) {
                return false
            }
        }

        val info = QosPacketInfo(packet, trafficClass)
        // PriorityBlockingQueue is unbounded, so maxQueueSize is enforced only by the size check
        // above.
        val success = queue.offer(info)

        if (success) {
            MeshLogger.d("QoS: Enqueued ${trafficClass.name} packet (queue size=${queue.size})")
        }

        return success
    }

    /**
     * Dequeues the next packet to send, respecting strict priority.
     * Always returns packets from higher-priority queues first.
     */
    fun dequeue(): QosPacketInfo? {
        // Try queues in priority order (highest first)
        for (tc in TrafficClass.entries.sortedByDescending { it.priority }) {
            val queue = queues[tc] ?: continue

            // Peek without removing to check if expired
            while (true) {
                val info = queue.peek() ?: break

                // Drop expired packets
                if (info.isExpired()) {
                    // An expired head is discarded and the loop rechecks the same class. For
                    // example, two expired packets ahead of one live packet fire the callback
                    // twice and then return the live one.
                    if (queue.remove(info)) { // Remove expired packet
                        onPacketDropped?.invoke(info.packet, "Expired in queue")
                        MeshLogger.d("QoS: Dropped expired ${tc.name} packet")
                    }
                    continue
                }

                // Found valid packet
                val dequeued = queue.poll()
                // A null here means the head vanished between peek and poll; the method then
                // returns null instead of trying the next class.
                if (dequeued != null) {
                    MeshLogger.d("QoS: Dequeued ${tc.name} packet (queue size=${queue.size})")
                }
                return dequeued
            }
        }

        // Reached when every queue is empty or held only expired packets, which the loop has just
        // removed.
        return null
    }

    /**
     * Gets statistics for all queues.
     */
    fun getStats(): Map<TrafficClass, QueueStats> {
        // Each class is measured on a toList snapshot, so its three figures come from one copy
        // even while other threads change the queue.
        return queues.mapValues { (_, queue) ->
            val items = queue.toList()
            QueueStats(
                size = items.size,
                expiredCount = items.count { it.isExpired() },
                oldestPacketAgeMs = items.maxOfOrNull { System.currentTimeMillis() - it.enqueuedAt } ?: 0
            )
        }
    }

    /**
     * Clears all queues.
     */
    fun clear() {
        // Packets removed here are not reported through onPacketDropped.
        queues.values.forEach { it.clear() }
    }

    /**
     * Gets the total number of packets across all queues.
     */
    fun getTotalSize(): Int {
        // Sizes are read one queue at a time, so under concurrent use the total is approximate.
        return queues.values.sumOf { it.size }
    }

    /**
     * Performs admission control when a queue is full.
     * Strategy: drop expired packets first, otherwise drop the head packet of a lower-priority queue.
     */
    private fun performAdmissionControl(trafficClass: TrafficClass, packet: Packet): Boolean {
        // Try removing expired packets first
        val dropped = mutableListOf<QosPacketInfo>()

        // Try each queue, lowest priority first
        for (tc in TrafficClass.entries.sortedBy { it.priority }) {
            // The expired sweep runs from the lowest class upward and stops at the first class
            // that yields any expired packet, whatever its priority.
            val lowerQueue = queues[tc] ?: continue

            // Drop expired packets
            val expired = lowerQueue.filter { it.isExpired() }
            expired.forEach { info ->
                lowerQueue.remove(info)
                dropped.add(info)
            }

            if (dropped.isNotEmpty()) break // Found expired packets
        }

        // If still no room, drop the head packet of a lower-priority queue
        if (dropped.isEmpty() && trafficClass != TrafficClass.REALTIME) {
            for (tc in TrafficClass.entries.sortedBy { it.priority }) {
                // Classes are ascending, so the loop stops at the first class not strictly lower.
                // For example, an incoming priority of 2 with classes 0, 1, 2 and 3 tries 0, then
                // 1, and stops.
                if (tc.priority >= trafficClass.priority) break

                val lowerQueue = queues[tc] ?: continue
                if (lowerQueue.isNotEmpty()) {
                    // Only one packet is evicted, taken from the head of that queue's ordering.
                    val oldestInfo = lowerQueue.poll()
                    if (oldestInfo != null) {
                        dropped.add(oldestInfo)
                        break
                    }
                }
            }
        }

        if (dropped.isEmpty()) {
            // No room and nothing to drop
            onPacketDropped?.invoke(packet, "Queue full, cannot enqueue ${trafficClass.name} traffic")
            MeshLogger.w("QoS: Admission control failed for ${trafficClass.name} packet")
            return false
        }

        // Notify about dropped packets
        dropped.forEach { info ->
            onPacketDropped?.invoke(info.packet, "Dropped for higher priority traffic")
            MeshLogger.d("QoS: Dropped ${info.trafficClass.name} packet for ${trafficClass.name} traffic")
        }

        // True means some packet was freed somewhere, not necessarily in the incoming class's own
        // queue.
        return true
    }
}
