/*
 * Picks one Transport for an outgoing packet by running a chain of strategies, each returning a
 * transport or null to hand over to the next. The order is the constructor's explicit type, then
 * the traffic class, the battery mode, payload-size bands and finally BLE. Per-call input comes
 * from SelectionContext and the TransportPool of whichever radios exist. The selector holds only
 * constructor state, so calls are independent of each other. UWB and Thread branches need both the
 * local flag and a peer flag that is true. WiFi branches also accept an unknown (null) peer.
 */
package pro.fenmeto.meshed.transport.common

import pro.fenmeto.meshed.config.BatteryMode
import pro.fenmeto.meshed.config.TransportType
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.TransportCapability
import pro.fenmeto.meshed.routing.qos.TrafficClass
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Enhanced transport selector with QoS integration
 *
 * Automatically selects optimal transport based on:
 * - Explicit override
 * - Packet metadata (trafficClass, size)
 * - Battery mode (ULTRA_LOW, BALANCED, PERFORMANCE)
 * - Peer capabilities (local + remote)
 */
class EnhancedTransportSelector(
    private val localCapability: TransportCapability,
    private val batteryMode: BatteryMode = BatteryMode.BALANCED,
    private val explicitTransportType: TransportType? = null
) {

    /**
     * Byte limits compared with packet.payload.size. SMALL and MEDIUM_MIN are both 1024, so a
     * 1024-byte payload counts as medium, not small. MEDIUM_MAX and LARGE are both 10_240, and the
     * medium range is inclusive, so 10_240 is medium and only 10_241 or more is large.
     */
    companion object {
        private const val CONTROL_MESSAGE_THRESHOLD = 256
        private const val SMALL_PAYLOAD_THRESHOLD = 1024
        private const val MEDIUM_PAYLOAD_MIN = 1024
        private const val MEDIUM_PAYLOAD_MAX = 10_240
        private const val LARGE_PAYLOAD_THRESHOLD = 10_240
    }

    /**
     * Container for all available transports
     */
    data class TransportPool(
        val ble: Transport?,
        val wifiAware: Transport?,
        val wifiDirect: Transport?,
        val uwb: Transport?,
        val thread: Transport?
    ) {
        /**
         * HYBRID has no slot here, so an explicit HYBRID override resolves to null and selection
         * falls through to the traffic class.
         */
        fun getByType(type: TransportType): Transport? = when (type) {
            TransportType.BLE -> ble
            TransportType.WIFI_AWARE -> wifiAware
            TransportType.WIFI_DIRECT -> wifiDirect
            TransportType.UWB -> uwb
            TransportType.THREAD -> thread
            TransportType.HYBRID -> null
        }

        fun getAllAvailable(): List<Transport> = listOfNotNull(
            ble, wifiAware, wifiDirect, uwb, thread
        )
    }

    /**
     * Selection context for transport decision
     */
    data class SelectionContext(
        val packet: Packet,
        val trafficClass: TrafficClass? = null,
        val priority: Int = 0,
        val peerCapability: TransportCapability? = null
    )

    /**
     * Select best transport based on context
     *
     * @param context Selection context with packet and peer info
     * @param pool Available transports
     * @return Selected transport or null if none available
     */
    fun selectBest(context: SelectionContext, pool: TransportPool): Transport? {
        /**
         * Every strategy returns null both when it declines and when its chosen pool slot is
         * empty, and either way the next strategy runs. An explicit type whose transport is
         * missing from the pool is silently skipped.
         */
        return explicitTransportType?.let { explicit ->
            pool.getByType(explicit)?.also {
                MeshLogger.d("Transport: Using explicit override $explicit")
            }
        } ?: selectByTrafficClass(context.trafficClass, context, pool)
        ?: selectByBatteryMode(context, pool)
        ?: selectByPayloadSize(context, pool)
        ?: pool.ble?.also {
            // Last resort; selectBest returns null only if every strategy deferred and pool.ble is
            // also null.
            MeshLogger.d("Transport: Using BLE fallback (${context.packet.payload.size}B)")
        }
    }

    /**
     * Select transport based on explicit traffic class
     */
    private fun selectByTrafficClass(
        trafficClass: TrafficClass?,
        context: SelectionContext,
        pool: TransportPool
    ): Transport? {
        // Without a traffic class the decision moves on to selectByBatteryMode.
        if (trafficClass == null) return null

        val peerCap = context.peerCapability
        val size = context.packet.payload.size

        return when (trafficClass) {
            // The == true checks mean an unknown peer (null capability) never gets UWB or Thread
            // here, only BLE.
            TrafficClass.REALTIME -> {
                // Prefer UWB, fallback Thread, then BLE
                when {
                    // The first matching branch decides. If both sides report UWB but pool.uwb is
                    // null, this returns null without trying Thread, and the battery-mode step
                    // runs next.
                    localCapability.hasUWB && peerCap?.hasUWB == true ->
                        pool.uwb?.also { MeshLogger.d("Transport: UWB for REALTIME (${size}B)") }
                    localCapability.hasThread && peerCap?.hasThread == true ->
                        pool.thread?.also { MeshLogger.d("Transport: Thread for REALTIME (${size}B)") }
                    else -> pool.ble?.also { MeshLogger.d("Transport: BLE for REALTIME (${size}B)") }
                }
            }

            TrafficClass.INTERACTIVE -> {
                // Prefer Thread, then WiFi Aware for larger payloads, then BLE
                when {
                    localCapability.hasThread && peerCap?.hasThread == true ->
                        pool.thread?.also { MeshLogger.d("Transport: Thread for INTERACTIVE (${size}B)") }
                    // There is no upper bound. A 50_000-byte INTERACTIVE payload goes to WiFi
                    // Aware when Thread is not shared but WiFi Aware is available.
                    size >= MEDIUM_PAYLOAD_MIN && localCapability.hasWiFiAware &&
                            (peerCap == null || peerCap.hasWiFiAware) ->
                        pool.wifiAware?.also { MeshLogger.d("Transport: WiFi Aware for INTERACTIVE (${size}B)") }
                    else -> pool.ble?.also { MeshLogger.d("Transport: BLE for INTERACTIVE (${size}B)") }
                }
            }

            TrafficClass.BULK -> {
                // Prefer WiFi Direct > WiFi Aware
                when {
                    // Example: 20_000 bytes with WiFi Direct on both sides gives wifiDirect. 5_000
                    // bytes gives WiFi Aware if available. 500 bytes gives BLE.
                    size > LARGE_PAYLOAD_THRESHOLD && localCapability.hasWiFiDirect &&
                            (peerCap == null || peerCap.hasWiFiDirect) ->
                        pool.wifiDirect?.also { MeshLogger.d("Transport: WiFi Direct for BULK (${size}B)") }
                    size >= MEDIUM_PAYLOAD_MIN && localCapability.hasWiFiAware &&
                            (peerCap == null || peerCap.hasWiFiAware) ->
                        pool.wifiAware?.also { MeshLogger.d("Transport: WiFi Aware for BULK (${size}B)") }
                    else -> pool.ble?.also { MeshLogger.d("Transport: BLE for BULK (${size}B)") }
                }
            }

            // Returns BLE regardless of size or capabilities. Only a missing BLE slot lets battery
            // mode decide.
            TrafficClass.BACKGROUND -> {
                // BLE only for energy efficiency
                pool.ble?.also { MeshLogger.d("Transport: BLE for BACKGROUND (${size}B)") }
            }

            // Defers entirely to the battery-mode and payload-size steps.
            TrafficClass.BEST_EFFORT -> {
                // No preference, use payload size
                null
            }
        }
    }

    /**
     * Select transport based on battery mode
     */
    private fun selectByBatteryMode(
        context: SelectionContext,
        pool: TransportPool
    ): Transport? {
        val peerCap = context.peerCapability
        val size = context.packet.payload.size

        // ULTRA_LOW and BALANCED both end in BLE, so while the pool has BLE, selectByPayloadSize
        // is reached only in PERFORMANCE mode.
        return when (batteryMode) {
            BatteryMode.ULTRA_LOW -> {
                // BLE only regardless of size
                pool.ble?.also { MeshLogger.d("Transport: BLE for ULTRA_LOW (${size}B)") }
            }

            BatteryMode.BALANCED -> {
                // Prefer energy-efficient, avoid UWB
                when {
                    // Example under BALANCED: 800 bytes with Thread on both sides gives Thread,
                    // 2_000 bytes with WiFi Aware gives WiFi Aware, and 12_000 bytes gives BLE.
                    // UWB is never chosen in this mode.
                    size < SMALL_PAYLOAD_THRESHOLD && localCapability.hasThread && peerCap?.hasThread == true ->
                        pool.thread?.also { MeshLogger.d("Transport: Thread for BALANCED (${size}B)") }
                    size in MEDIUM_PAYLOAD_MIN..MEDIUM_PAYLOAD_MAX && localCapability.hasWiFiAware &&
                            (peerCap == null || peerCap.hasWiFiAware) ->
                        pool.wifiAware?.also { MeshLogger.d("Transport: WiFi Aware for BALANCED (${size}B)") }
                    else -> pool.ble?.also { MeshLogger.d("Transport: BLE for BALANCED (${size}B)") }
                }
            }

            BatteryMode.PERFORMANCE -> {
                // No battery optimization, use payload size logic
                null
            }
        }
    }

    /**
     * Select transport based on payload size (fallback logic)
     */
    private fun selectByPayloadSize(
        context: SelectionContext,
        pool: TransportPool
    ): Transport? {
        val peerCap = context.peerCapability
        val size = context.packet.payload.size
        // Computed once here because the control check depends only on payload size.
        val isControl = isControlMessage(context.packet)

        // Branches are tried in order, so a 100-byte payload goes to UWB when both sides have it,
        // even though it would also qualify for Thread. A size from 256 to 1023 with no shared
        // Thread returns null, which leads to the BLE fallback.
        return when {
            // Control messages -> UWB if available
            isControl && localCapability.hasUWB && peerCap?.hasUWB == true ->
                pool.uwb?.also { MeshLogger.d("Transport: UWB for control (${size}B)") }

            // Small payload
            size < SMALL_PAYLOAD_THRESHOLD && localCapability.hasThread && peerCap?.hasThread == true ->
                pool.thread?.also { MeshLogger.d("Transport: Thread (${size}B)") }

            // Medium payload
            size in MEDIUM_PAYLOAD_MIN..MEDIUM_PAYLOAD_MAX && localCapability.hasWiFiAware &&
                    (peerCap == null || peerCap.hasWiFiAware) ->
                pool.wifiAware?.also { MeshLogger.d("Transport: WiFi Aware (${size}B)") }

            // Large payload
            size > LARGE_PAYLOAD_THRESHOLD && localCapability.hasWiFiDirect &&
                    (peerCap == null || peerCap.hasWiFiDirect) ->
                pool.wifiDirect?.also { MeshLogger.d("Transport: WiFi Direct (${size}B)") }

            else -> null
        }
    }

    /**
     * Check if packet is control message
     */
    private fun isControlMessage(packet: Packet): Boolean {
        // Any payload under 256 bytes counts as control, whatever the packet contents.
        return packet.payload.size < CONTROL_MESSAGE_THRESHOLD
    }

    /**
     * Get selection statistics for monitoring
     */
    fun getSelectionStats(): SelectionStats {
        // Reports only the constructor configuration. The selector keeps no counters of past
        // choices, so nothing about earlier selections appears here.
        return SelectionStats(
            batteryMode,
            explicitTransportType,
            localCapability
        )
    }
}
