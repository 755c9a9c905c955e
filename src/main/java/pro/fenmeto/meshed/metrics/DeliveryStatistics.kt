/*
 * Tracks message delivery outcomes for callers that may run concurrently. recordSent registers a
 * pending message by id. recordDelivered or recordFailed then removes that id and bumps the
 * matching counter, adding to the latency, hop and per-reason totals. The getters derive a rate
 * and averages from these atomic counters, getStats bundles them into a DeliveryStats value, and
 * clear zeroes all of it.
 */
package pro.fenmeto.meshed.metrics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class DeliveryStatistics {
    private val pendingMessages = ConcurrentHashMap<String, MessageRecord>()
    private val deliveredCount = AtomicLong(0)
    private val failedCount = AtomicLong(0)
    private val totalLatencyMs = AtomicLong(0)
    private val totalHops = AtomicLong(0)
    private val failureReasons = ConcurrentHashMap<String, AtomicLong>()

    fun recordSent(messageId: String?, destination: String?, size: Int) {
        if (messageId == null) return
        // A null id is never tracked, and a repeated id replaces the earlier record and its send
        // time.
        pendingMessages[messageId] = MessageRecord(messageId, destination, size, System.currentTimeMillis())
    }

    fun recordDelivered(messageId: String?, latencyMs: Long, hops: Int) {
        // Counters advance even for a null or never-sent id, so pending reflects only the ids
        // passed to recordSent.
        if (messageId != null) pendingMessages.remove(messageId)
        deliveredCount.incrementAndGet()
        totalLatencyMs.addAndGet(latencyMs)
        totalHops.addAndGet(hops.toLong())
    }

    fun recordFailed(messageId: String?, reason: String?) {
        if (messageId != null) pendingMessages.remove(messageId)
        failedCount.incrementAndGet()
        if (reason != null) failureReasons.getOrPut(reason) { AtomicLong(0) }.incrementAndGet()
    }

    fun getDeliveryRate(): Double {
        val total = deliveredCount.get() + failedCount.get()
        // Example: 3 delivered and 1 failed give 3 / 4 = 0.75; with no outcomes yet the result is
        // 0.0.
        return if (total > 0) (1.0 * deliveredCount.get()) / total else 0.0
    }

    fun getAverageLatency(): Double {
        if (deliveredCount.get() > 0) {
            // Averages over deliveries only, e.g. 300 ms in total across 3 deliveries gives 100.0.
            return (1.0 * (totalLatencyMs.get()) / deliveredCount.get())
        }
        return 0.0
    }

    fun getAverageHops(): Double {
        if (deliveredCount.get() > 0) {
            return (1.0 * (totalHops.get()) / deliveredCount.get())
        }
        return 0.0
    }

    fun getStats(): DeliveryStats {
        return DeliveryStats(
            deliveredCount.get(),
            failedCount.get(),
            pendingMessages.size.toLong(),
            getDeliveryRate(),
            getAverageLatency(),
            getAverageHops(),
            failureReasons.mapValues { it.value.get() }
        )
    }

    fun clear() {
        pendingMessages.clear()
        deliveredCount.set(0)
        failedCount.set(0)
        totalLatencyMs.set(0)
        totalHops.set(0)
        failureReasons.clear()
    }
}
