/*
 * Picks one transport for an outgoing packet by testing ordered rules on payload size and on which
 * radios both the local node and the peer support, then returns that rule's instance from the
 * pool. Nothing changes between calls: only the constructor's local capability and the fixed
 * thresholds steer the choice.
 */
package pro.fenmeto.meshed.transport.common

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.TransportCapability
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Transport selector that automatically picks the best available transport
 * based on packet size and capabilities.
 *
 * Strategy:
 * - Small payloads (<1KB): Thread (low-power control)
 * - Control messages: UWB (if routing with distance)
 * - Medium payloads (1-10KB): WiFi Aware (NAN)
 * - Large payloads (>10KB): WiFi Direct (high throughput)
 * - Fallback: BLE (universal compatibility)
 */
class TransportSelector (
    private val localCapability: TransportCapability
) {
    /**
     * Set of transport instances available for selection.
     */
    data class TransportPool(
        val ble: Transport?,
        val wifiAware: Transport?,
        val wifiDirect: Transport?,
        val uwb: Transport?,
        val thread: Transport?
    )

    /**
     * Select best transport for packet based on size and capabilities.
     *
     * @param packet The packet to transmit
     * @param peerCap Peer's advertised capabilities (null if unknown)
     * @param pool Available transport instances
     * @return Transport of the first matching rule, or null if that transport is not in the pool
     */
    fun selectBest(
        packet: Packet,
        peerCap: TransportCapability?,
        pool: TransportPool
    ): Transport? {
        val payloadSize = packet.payload.size

        /**
         * Only the first condition that holds is used; if its transport is missing from the pool
         * the result is null, and later rules are not tried. Thread and UWB need a known peer,
         * since a null peerCap fails the == true test, while WiFi Aware and WiFi Direct also
         * accept an unknown peer.
         */
        return when {
            // Small payloads: Use Thread for low-power control
            payloadSize < SMALL_PAYLOAD_THRESHOLD && localCapability.hasThread && peerCap?.hasThread == true ->
                pool.thread?.also {
                    MeshLogger.d("Using Thread for low-power control (${payloadSize}B)")
                }

            // Control messages with distance requirement: Use UWB
            isControlMessage(packet) && localCapability.hasUWB && peerCap?.hasUWB == true ->
                pool.uwb?.also {
                    // Control packets are under 256 bytes and so also under the Thread limit, so
                    // this rule fires only when Thread is not shared; for example, a 200-byte
                    // packet between two UWB peers without Thread.
                    MeshLogger.d("Using UWB for routing metadata with distance")
                }

            // Medium payloads: Use WiFi Aware (NAN)
            payloadSize in MEDIUM_PAYLOAD_MIN..MEDIUM_PAYLOAD_MAX && localCapability.hasWiFiAware &&
                (peerCap == null || peerCap.hasWiFiAware) ->
                pool.wifiAware?.also {
                    // Both bounds are inclusive: a payload of exactly 1024 or exactly 10240 bytes
                    // lands here.
                    MeshLogger.d("Using WiFi Aware for medium payload (${payloadSize}B)")
                }

            // Large payloads: Use WiFi Direct (high throughput)
            payloadSize > LARGE_PAYLOAD_THRESHOLD && localCapability.hasWiFiDirect &&
                (peerCap == null || peerCap.hasWiFiDirect) ->
                pool.wifiDirect?.also {
                    // Only payloads of 10241 bytes or more reach this rule; a 10240-byte payload
                    // without WiFi Aware falls through to BLE.
                    MeshLogger.d("Using WiFi Direct for large payload (${payloadSize}B)")
                }

            // Fallback: BLE (universal)
            else ->
                pool.ble?.also {
                    // BLE is chosen without any capability check, so this branch takes every
                    // packet the earlier rules skipped.
                    MeshLogger.d("Using BLE fallback (${payloadSize}B)")
                }
        }
    }

    /**
     * Check if packet is a control message.
     */
    private fun isControlMessage(packet: Packet): Boolean {
        // Simple heuristic: small packets are treated as control messages
        return packet.payload.size < CONTROL_MESSAGE_THRESHOLD
    }

    /**
     * The small threshold equals the medium minimum and the medium maximum equals the large
     * threshold, so every size falls into exactly one size band.
     */
    companion object {
        private const val SMALL_PAYLOAD_THRESHOLD = 1024      // 1KB
        private const val MEDIUM_PAYLOAD_MIN = 1024           // 1KB
        private const val MEDIUM_PAYLOAD_MAX = 10240          // 10KB
        private const val LARGE_PAYLOAD_THRESHOLD = 10240     // 10KB
        private const val CONTROL_MESSAGE_THRESHOLD = 256     // 256B
    }
}
