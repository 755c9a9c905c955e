/*
 * Combines several transports into one, fanning lifecycle calls out to every sub-transport and
 * choosing a single sub-transport for each outgoing packet. Each sub-transport's packet and state
 * callbacks are wired in the constructor. Incoming packets go straight to this object's packet
 * listener. Reported states are stored in a shared map, and that map drives both the aggregated
 * state and the set of transports that send may use. When sending, a transport is picked by
 * payload size, and the remaining connected transports are tried in list order if it throws.
 */
package pro.fenmeto.meshed.transport.multi

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.transport.TransportError
import pro.fenmeto.meshed.transport.ble.BleTransport
import pro.fenmeto.meshed.transport.wifi.WiFiAwareTransport
import pro.fenmeto.meshed.transport.wifi.WiFiDirectTransport
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * MultiTransport aggregates multiple transport implementations
 * Provides fallback routing and transport selection
 */
public class MultiTransport(
    private val transports: List<Transport>,
) : Transport {
    override val transportType: String? = "multi"

    /**
     * Holds the last state each sub-transport reported, seeded to DISCONNECTED. A transport that
     * never calls back stays DISCONNECTED, so send never chooses it.
     */
    private val transportStates = ConcurrentHashMap<Transport, ConnectionState>()

    /**
     * The sub-transport callbacks read these fields at call time, so listeners set after
     * construction still take effect. Packets or errors raised while a field is null are dropped.
     */
    private var packetListener: ((Packet) -> Unit)? = null
    private var stateListener: ((ConnectionState) -> Unit)? = null
    private var errorListener: ((TransportError) -> Unit)? = null

    /**
     * Aggregated state; notifies the state listener when it changes
     */
    public override var state: ConnectionState = ConnectionState.DISCONNECTED
        /**
         * The listener fires and a log line is written only on a real change. For example, if a
         * second transport connects while one is already CONNECTED, the recomputed value is still
         * CONNECTED and nothing is emitted.
         */
        private set(value) {
            if (field != value) {
                field = value
                stateListener?.invoke(value)
                MeshLogger.i("MultiTransport state changed: $value")
            }
        }

    /**
     * Registering here replaces any packet or state listener the sub-transports already had, so
     * they report only to this object.
     */
    init {
        // Initialize state tracking for all transports
        transports.forEach { transport ->
            transportStates[transport] = ConnectionState.DISCONNECTED

            // Wire up packet listener from each transport
            transport.setPacketListener { packet ->
                packetListener?.invoke(packet)
            }

            // Track state changes from each transport
            transport.setStateListener { newState ->
                transportStates[transport] = newState
                // Recomputes the aggregate from the whole map on every callback, not just from
                // this transport's new value.
                updateAggregatedState()
            }
        }

        MeshLogger.i("MultiTransport initialized with ${transports.size} transports")
    }
    /**
     * MultiTransport capability is the union of its sub-transports'
     * capabilities — true if any underlying transport is Internet-capable.
     */
    public override val isInternetCapable: Boolean get() =
        transports.any { it.isInternetCapable }

    override fun start() {
        MeshLogger.i("MultiTransport starting all transports...")
        // Each start is wrapped separately, so one throwing transport does not keep the others
        // from starting. The state is not touched here; it changes only when sub-transports report
        // back.
        transports.forEach { transport ->
            try {
                transport.start()
            } catch (e: Exception) {
                val error = TransportError.StartFailed(
                    transportType = transport::class.java.simpleName,
                    reason = e.message ?: "Unknown error",
                    cause = e,
                )
                MeshLogger.e("Failed to start transport: ${transport::class.java.simpleName}", e)
                errorListener?.invoke(error)
            }
        }
    }

    override fun stop() {
        MeshLogger.i("MultiTransport stopping all transports...")
        transports.forEach { transport ->
            try {
                transport.stop()
            } catch (e: Exception) {
                val error = TransportError.StopFailed(
                    transportType = transport::class.java.simpleName,
                    reason = e.message ?: "Unknown error",
                    cause = e,
                )
                MeshLogger.e("Failed to stop transport: ${transport::class.java.simpleName}", e)
                errorListener?.invoke(error)
            }
        }
        // Forced to DISCONNECTED after the loop, even if a stop threw. The per-transport map keeps
        // its last reported values, so a later sub-transport callback recomputes from those
        // values.
        state = ConnectionState.DISCONNECTED
    }

    /**
     * Only transports whose stored state is CONNECTED are candidates. Failures go to the error
     * listener instead of being thrown to the caller.
     */
    override fun send(packet: Packet, nodeId: String?) {
        // Get all available transports (those that are connected)
        val availableTransports = getAvailableTransports()

        // With no connected transport, nothing is attempted and NoTransportsAvailable carries the
        // packet id.
        if (availableTransports.isEmpty()) {
            val error = TransportError.NoTransportsAvailable(packet.id)
            MeshLogger.w("No transports available to send packet: ${packet.id}")
            errorListener?.invoke(error)
            return
        }

        // Try to select best transport based on packet size
        val selectedTransport = selectBestTransport(availableTransports, packet, nodeId)

        // Try to send via selected transport
        val failedTransports = mutableMapOf<String, String>()

        // A successful primary send returns at once, so the fallback loop and the
        // AllTransportsFailed report only run after the primary throws.
        try {
            selectedTransport.send(packet, nodeId)
            MeshLogger.d("MultiTransport sent packet via ${selectedTransport::class.java.simpleName}")
            return
        } catch (e: Exception) {
            val transportName = selectedTransport::class.java.simpleName
            // Failures are keyed by simple class name, so two failing transports of the same class
            // leave one entry, the later message.
            failedTransports[transportName] = e.message ?: "Unknown error"
            MeshLogger.e("Failed to send via primary transport, trying fallback", e)

            // Fallback: try other transports
            val fallbackTransports = availableTransports.filter { it != selectedTransport }
            // Fallbacks keep the constructor list order, skipping the primary by equality.
            for (transport in fallbackTransports) {
                try {
                    transport.send(packet, nodeId)
                    MeshLogger.i("Packet sent via fallback: ${transport::class.java.simpleName}")
                    return
                } catch (fallbackException: Exception) {
                    val fallbackName = transport::class.java.simpleName
                    failedTransports[fallbackName] = fallbackException.message ?: "Unknown error"
                    MeshLogger.e("Fallback also failed: ${transport::class.java.simpleName}", fallbackException)
                }
            }

            // All transports failed
            val error = TransportError.AllTransportsFailed(failedTransports)
            // Reached only when every candidate threw; the map then names each failed class.
            errorListener?.invoke(error)
        }
    }

    override fun getDiscoveredNodes(): List<Node> {
        // Aggregate discovered nodes from all transports
        val allNodes = mutableMapOf<String, Node>()

        // Nodes are merged by id across transports, and nodes with a null id are skipped.
        transports.forEach { transport ->
            transport.getDiscoveredNodes().forEach { node ->
                val nodeId = node.id ?: return@forEach
                // Use the most recently seen node by ID
                val existing = allNodes[nodeId]
                // Strict comparison means that on equal lastSeen the node from the earlier
                // transport in the list is kept. With lastSeen 5 from the first transport and 5
                // from the second, the first stays; with 7 from the second, the second replaces
                // it.
                if (existing == null || node.lastSeen > existing.lastSeen) {
                    allNodes[nodeId] = node
                }
            }
        }

        // mutableMapOf keeps insertion order, so nodes appear in the order their id was first
        // seen.
        return allNodes.values.toList()
    }

    /**
     * A single listener is kept; a new call replaces the previous one.
     */
    override fun setPacketListener(listener: (Packet) -> Unit) {
        packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        stateListener = listener
    }

    /**
     * Optional: Set error listener for transport failures
     */
    public fun setErrorListener(listener: (TransportError) -> Unit) {
        // Receives start, stop and send failures, which are otherwise only logged.
        errorListener = listener
    }

    /**
     * Get list of currently available (connected) transports
     */
    private fun getAvailableTransports(): List<Transport> = transports.filter { transport ->
        transportStates[transport] == ConnectionState.CONNECTED
    }

    /**
     * Select the best transport based on packet characteristics
     * Strategy:
     * - Large payloads (>10KB) → prefer Wi-Fi Direct
     * - Small payloads (<1KB) → prefer BLE
     * - Medium payloads → prefer Wi-Fi Aware
     * - Otherwise → return first available
     */
    private fun selectBestTransport(
        availableTransports: List<Transport>,
        packet: Packet,
        nodeId: String?,
    ): Transport {
        // Because send has already checked for an empty list, first() in every branch always has
        // an element.
        val payloadSize = packet.payload.size

        return when {
            // The bounds are strict, so 10240 and 1024 both fall to the medium branch. A 500-size
            // payload picks BLE, then Wi-Fi Aware, then the first in the list. A 20000-size
            // payload picks Wi-Fi Direct first.
            payloadSize > 10240 -> {
                // Large payload - prefer Wi-Fi Direct
                availableTransports.find { it is WiFiDirectTransport }
                    ?: availableTransports.find { it is WiFiAwareTransport }
                    ?: availableTransports.find { it is BleTransport }
                    ?: availableTransports.first()
            }
            // This tier never searches for WiFiDirectTransport by type and reaches it only through
            // first().
            payloadSize < 1024 -> {
                // Small payload - prefer BLE
                availableTransports.find { it is BleTransport }
                    ?: availableTransports.find { it is WiFiAwareTransport }
                    ?: availableTransports.first()
            }
            else -> {
                // Medium payload - prefer Wi-Fi Aware
                availableTransports.find { it is WiFiAwareTransport }
                    ?: availableTransports.find { it is BleTransport }
                    ?: availableTransports.find { it is WiFiDirectTransport }
                    ?: availableTransports.first()
            }
        }
    }

    /**
     * Update aggregated state based on all transport states
     * State logic:
     * - CONNECTED if ANY transport is connected
     * - CONNECTING if ANY transport is connecting (and none connected)
     * - DISCONNECTED otherwise
     */
    private fun updateAggregatedState() {
        // Both counts come from the same map that the sub-transport callbacks write to.
        val connectedCount = transportStates.values.count { it == ConnectionState.CONNECTED }
        val connectingCount = transportStates.values.count { it == ConnectionState.CONNECTING }

        // CONNECTED wins over CONNECTING. For example, states CONNECTING, CONNECTED and
        // DISCONNECTED give CONNECTED, while CONNECTING and DISCONNECTED give CONNECTING.
        state =
            when {
                connectedCount > 0 -> ConnectionState.CONNECTED
                connectingCount > 0 -> ConnectionState.CONNECTING
                else -> ConnectionState.DISCONNECTED
            }
    }

    /**
     * Get the connection state of each transport by class name
     */
    public fun getTransportStats(): Map<String, ConnectionState> = transports.associate { transport ->
        transport::class.java.simpleName to (transportStates[transport] ?: ConnectionState.DISCONNECTED)
    }
}
