/*
 * Sends this device's originator messages on a timer. start installs a send callback and schedules
 * broadcastOgm on one background thread; each run builds a packet through generateOgm and hands it
 * to the callback. The sequence counter is the only state shared between the timer thread and
 * callers, and it increments before every packet, so receivers' sliding windows see consecutive
 * numbers. stop tears down the executor and the callback so that start can run again, and
 * resetSequence restarts numbering from 1.
 */
package pro.fenmeto.meshed.routing.batmaniv

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.utils.MeshLogger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages periodic OGM broadcasts for BATMAN IV
 *
 * Broadcasts OGMs at fixed intervals (default 1 second) with:
 * - Incrementing sequence numbers (for neighbor RQ tracking)
 * - TQ=255 (initial quality)
 * - TTL=10 (max hops)
 * - Broadcast destination ("broadcast")
 */
class OgmBroadcaster(
    private val deviceId: String?,
    private val ogmInterval: Long = DEFAULT_OGM_INTERVAL_MS
) {
    /** Local OGM sequence number, increments with each broadcast */
    private val localOgmSeqNum = AtomicInteger(0)

    /** Executor for periodic OGM broadcasts */
    private var ogmExecutor: ScheduledExecutorService? = null

    /** Callback for sending OGMs via transport */
    private var ogmBroadcaster: ((Packet) -> Unit)? = null

    /**
     * Start periodic OGM broadcasts
     *
     * Broadcasts OGM immediately and then at the configured interval.
     *
     * @param broadcaster Callback function to send OGM packets
     */
    fun start(broadcaster: (Packet) -> Unit) {
        // A second start is ignored, along with its broadcaster argument, so the first callback
        // stays in use.
        if (ogmExecutor != null) {
            MeshLogger.w("BATMAN IV: OGM broadcasts already running")
            return
        }

        ogmBroadcaster = broadcaster

        ogmExecutor = Executors.newSingleThreadScheduledExecutor().apply {
            // An initial delay of 0 sends the first OGM right away, and fixed rate times later
            // runs from the schedule rather than from when the previous run ended.
            scheduleAtFixedRate({
                try {
                    broadcastOgm()
                } catch (e: Exception) {
                    MeshLogger.e("BATMAN IV: Failed to broadcast OGM", e)
                }
            }, 0, ogmInterval, TimeUnit.MILLISECONDS)
        }

        MeshLogger.i("BATMAN IV: OGM broadcasts started (interval: ${ogmInterval}ms)")
    }

    /**
     * Stop periodic OGM broadcasts
     */
    fun stop() {
        // shutdown lets a run already in progress finish but starts no further runs.
        ogmExecutor?.shutdown()
        ogmExecutor = null
        ogmBroadcaster = null

        MeshLogger.i("BATMAN IV: OGM broadcasts stopped")
    }

    /**
     * Check if broadcasts are currently running
     */
    fun isActive(): Boolean = ogmExecutor != null

    /**
     * Generate OGM packet
     *
     * Increments sequence number and creates OGM with initial TQ=255.
     */
    fun generateOgm(): Packet {
        // The first OGM carries 1. Past Int.MAX_VALUE the counter turns negative, and toUInt maps
        // that to 2147483648 onward, so the unsigned sequence stays continuous.
        val seqNum = localOgmSeqNum.incrementAndGet().toUInt()

        return Packet(
            source = deviceId,
            destination = "broadcast",
            payload = BatmanOgmCodec.encode(deviceId, seqNum, MAX_TQ), // Initial TQ
            ttl = DEFAULT_TTL,
            type = PacketType.OGM
        )
    }

    /**
     * Broadcast OGM via configured broadcaster
     */
    private fun broadcastOgm() {
        val ogmPacket = generateOgm()
        // If stop has already cleared the callback, a run still in progress builds the packet and
        // uses up a sequence number but sends nothing.
        ogmBroadcaster?.invoke(ogmPacket)

        MeshLogger.d("BATMAN IV: Broadcasted OGM seq=${localOgmSeqNum.get()} TQ=255")
    }

    /**
     * Get current OGM sequence number
     */
    fun getCurrentSequence(): Int = localOgmSeqNum.get()

    /**
     * Reset sequence number
     */
    fun resetSequence() {
        // The next generateOgm after this returns 1 again. A receiver whose last sequence was,
        // say, 100 gets a negative diff for 1, so it records no misses, only a received entry.
        localOgmSeqNum.set(0)
    }

    companion object {
        /** Default OGM broadcast interval: 1 second */
        const val DEFAULT_OGM_INTERVAL_MS = 1000L

        /** Initial TQ for locally-generated OGMs */
        const val MAX_TQ = 255

        /** Default Time-To-Live (max hops) */
        const val DEFAULT_TTL = 10
    }
}
