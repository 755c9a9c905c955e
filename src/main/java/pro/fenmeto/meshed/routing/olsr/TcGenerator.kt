/*
 * Periodically builds and broadcasts topology-control messages on its own single-thread scheduler,
 * every interval while the caller-supplied selector set is non-empty, so that receivers keep the
 * advertised links past their hold time.
 * start creates the scheduler and captures the broadcaster and provider callbacks. Each tick reads
 * the selectors, numbers a TcMessage, encodes it into a Packet and hands it to the broadcaster.
 * stop shuts the scheduler down; nothing is sent unless start ran first.
 */
package pro.fenmeto.meshed.routing.olsr

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Generates and broadcasts Topology Control (TC) messages.
 *
 * Periodically sent by nodes that are MPRs, listing their MPR selectors.
 */
class TcGenerator(
    private val deviceId: String?,
    private val tcInterval: Long,
) {
    /**
     * Incremented only when a message is actually built, so skipped ticks use up no number; the
     * first TC sent has seqNum 1.
     */
    private val tcSeqNum = AtomicInteger(0)
    private var tcExecutor: ScheduledExecutorService? = null

    /**
     * Start broadcasting TC messages.
     *
     * @param broadcaster Function to broadcast a packet
     * @param mprSelectorProvider Function to get current MPR selectors
     */
    fun start(
        broadcaster: (Packet) -> Unit,
        mprSelectorProvider: () -> Set<String>,
    ) {
        // Each call creates a fresh executor and overwrites the field. The first run happens one
        // tcInterval after start, not immediately.
        tcExecutor = Executors.newSingleThreadScheduledExecutor()

        tcExecutor?.scheduleAtFixedRate({
            try {
                val mprSelectors = mprSelectorProvider()

                // Only send TC if we have MPR selectors (i.e., we are an MPR)
                if (mprSelectors.isEmpty()) {
                    MeshLogger.d("OLSR: Skipping TC broadcast (no MPR selectors)")
                    return@scheduleAtFixedRate
                }

                val tc = generateTc(mprSelectors)
                val packet = createTcPacket(tc)

                // If broadcaster throws, the catch logs the error and the next tick sends again.
                broadcaster(packet)

                MeshLogger.d("OLSR: Broadcast TC (seq=${tc.seqNum}, ${tc.mprSelectors.size} selectors)")
            } catch (e: Exception) {
                // Catching here keeps the periodic task alive, because an exception escaping a
                // scheduleAtFixedRate task cancels all later runs.
                MeshLogger.e("OLSR: Failed to broadcast TC", e)
            }
        }, tcInterval, tcInterval, TimeUnit.MILLISECONDS)

        MeshLogger.i("OLSR: TC broadcasting started (interval=${tcInterval}ms)")
    }

    /**
     * Stop broadcasting TC messages.
     */
    fun stop() {
        // shutdown lets a tick already running finish but cancels further periodic runs. Setting
        // the field to null makes a second stop harmless.
        tcExecutor?.shutdown()
        tcExecutor = null
        MeshLogger.i("OLSR: TC broadcasting stopped")
    }

    /**
     * Generate a TC message.
     */
    private fun generateTc(mprSelectors: Set<String>): TcMessage =
        TcMessage(
            originator = deviceId,
            seqNum = tcSeqNum.incrementAndGet(),
            mprSelectors = mprSelectors.toList(),
        )

    /**
     * Create a Packet for TC message.
     */
    private fun createTcPacket(tc: TcMessage): Packet =
        Packet(
            id = "$deviceId-tc-${tc.seqNum}",
            source = deviceId,
            destination = "broadcast",
            payload = OlsrCodec.encodeTc(tc),
            ttl = 16, // Limited TTL for TC messages
            type = PacketType.OGM,
        )

    /**
     * The default interval is for callers to pass in; the constructor has no default and does not
     * apply it by itself.
     */
    companion object {
        /** TC interval (5 seconds). */
        const val DEFAULT_TC_INTERVAL_MS = 5000L
    }
}
