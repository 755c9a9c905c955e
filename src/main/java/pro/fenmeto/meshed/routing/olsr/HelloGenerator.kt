/*
 * Periodically builds a HELLO from caller-supplied neighbor and MPR snapshots, encodes it with
 * OlsrCodec into a one-hop Packet, and hands it to a broadcaster callback. start creates a
 * single-thread scheduled executor whose task calls both providers on every tick, so each message
 * reflects the state at that moment. stop shuts the executor down. Sequence numbers come from one
 * atomic counter that keeps rising across restarts.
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
 * HELLO Message Generator.
 *
 * Generates and broadcasts HELLO messages containing:
 * - List of neighbor nodes
 * - Link status for each neighbor (asymmetric/symmetric/lost)
 * - MPR status (isMpr flag)
 * - Willingness
 *
 * HELLO messages are sent periodically (default: 3 seconds).
 */
class HelloGenerator(
    private val deviceId: String?,
    private val helloInterval: Long,
    private val willingness: Willingness = Willingness.DEFAULT
) {

    /**
     * Null until start runs, and set back to null by stop.
     */
    private var helloExecutor: ScheduledExecutorService? = null
    /**
     * Incremented once per generated HELLO, so the first message carries seqNum 1; stop never
     * resets it, so numbering continues after a restart.
     */
    private val helloSeqNum = AtomicInteger(0)

    /**
     * Start broadcasting HELLO messages.
     *
     * @param broadcaster function to broadcast packet
     * @param neighborProvider function to get current neighbors
     * @param mprSetProvider function to get MPR set
     */
    fun start(
        broadcaster: (Packet) -> Unit,
        neighborProvider: () -> Map<String, NeighborInfo>,
        mprSetProvider: () -> Set<String>
    ) {
        helloExecutor = Executors.newSingleThreadScheduledExecutor()

        // An initial delay of 0 sends the first HELLO at once; with a 3000 ms interval the ticks
        // fall at 0, 3000 and 6000 ms. The catch matters because an exception escaping a
        // fixed-rate task cancels all later runs.
        helloExecutor?.scheduleAtFixedRate({
            try {
                val neighbors = neighborProvider()
                val mprSet = mprSetProvider()
                val helloMessage = generateHello(neighbors, mprSet)
                val packet = createHelloPacket(helloMessage)

                broadcaster(packet)
                MeshLogger.d("OLSR: Broadcast HELLO (seq=${helloMessage.seqNum}, ${helloMessage.neighbors.size} neighbors)")
            } catch (e: Exception) {
                MeshLogger.e("OLSR: Failed to broadcast HELLO", e)
            }
        }, 0, helloInterval, TimeUnit.MILLISECONDS)

        MeshLogger.i("OLSR: HELLO broadcasting started (interval=${helloInterval}ms)")
    }

    /**
     * Stop broadcasting HELLO messages.
     */
    fun stop() {
        // shutdown lets a tick already running finish but starts no further ticks.
        helloExecutor?.shutdown()
        helloExecutor = null
        MeshLogger.i("OLSR: HELLO broadcasting stopped")
    }

    /**
     * Generate HELLO message from current neighbors and MPR set.
     */
    private fun generateHello(
        neighbors: Map<String, NeighborInfo>,
        mprSet: Set<String>
    ): HelloMessage {
        // Every entry in the neighbor map becomes one HelloNeighbor, LOST links included; isMpr is
        // true only when the id is in the MPR snapshot taken for the same tick.
        val helloNeighbors = neighbors.map { (nodeId, info) ->
            HelloNeighbor(
                nodeId = nodeId,
                linkStatus = info.linkStatus,
                isMpr = mprSet.contains(nodeId)
            )
        }

        return HelloMessage(
            originator = deviceId,
            seqNum = helloSeqNum.incrementAndGet(),
            willingness = willingness,
            neighbors = helloNeighbors
        )
    }

    /**
     * Create binary Packet from HelloMessage.
     * Uses OlsrCodec for binary serialization.
     */
    private fun createHelloPacket(hello: HelloMessage): Packet {
        // The id is derived from the originator and sequence number, so node A's seventh HELLO
        // becomes "A-hello-7" and no other node's HELLO shares it.
        return Packet(
            id = "$deviceId-hello-${hello.seqNum}",
            source = deviceId,
            destination = "broadcast",
            payload = OlsrCodec.encodeHello(hello),
            ttl = 1, // HELLO messages are NOT forwarded
            type = PacketType.OGM
        )
    }

    companion object {
        const val DEFAULT_HELLO_INTERVAL_MS = 3000L // 3 seconds
    }
}
