/*
 * Chooses a traffic class for a packet. A custom function decides when it is set and returns a
 * non-null class; otherwise fixed payload-size bands map the payload length to a class.
 * classifyWithHint skips both and returns the caller's class, and every outcome is logged at debug
 * level.
 */
package pro.fenmeto.meshed.routing.qos

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Classifies packets into traffic classes for QoS routing.
 *
 * Classification strategies:
 * 1. Custom classifier, if set and it returns a class
 * 2. Payload size heuristics otherwise
 */
class TrafficClassifier {
    /**
     * Custom classifier function that can override default classification
     */
    var customClassifier: ((Packet) -> TrafficClass?)? = null

    /**
     * Classify a packet into a traffic class
     */
    fun classify(packet: Packet): TrafficClass {
        // First, check custom classifier
        customClassifier?.invoke(packet)?.let { customClass ->
            MeshLogger.d("QoS: Custom classification → ${customClass.name}")
            // Returning from inside let ends classify here, so the size heuristic runs only when
            // the custom function is absent or returns null.
            return customClass
        }

        // Default classification based on payload size
        return classifyByPayloadSize(packet).also {
            MeshLogger.d("QoS: Default classification → ${it.name} (data=${packet.payload.size}B)")
        }
    }

    /**
     * Classify based on payload size heuristics
     */
    private fun classifyByPayloadSize(packet: Packet): TrafficClass {
        val data = packet.payload

        // The branches are tested in order, giving these bands: 0 bytes BEST_EFFORT, 1–49
        // INTERACTIVE, 50–199 BULK, 200–1000 BEST_EFFORT, over 1000 BACKGROUND. For example, 120
        // bytes gives BULK and exactly 1000 falls to else as BEST_EFFORT; REALTIME is never
        // produced here.
        return when {
            // Empty payloads
            data.isEmpty() -> TrafficClass.BEST_EFFORT

            // Very small payloads (likely control/emergency)
            data.size < 50 -> TrafficClass.INTERACTIVE

            // Small payloads
            data.size < 200 -> TrafficClass.BULK

            // Large payloads (likely bulk transfer)
            data.size > 1000 -> TrafficClass.BACKGROUND

            // Medium payloads (best effort)
            else -> TrafficClass.BEST_EFFORT
        }
    }

    /**
     * Classify with explicit hint
     */
    fun classifyWithHint(packet: Packet, hint: TrafficClass): TrafficClass {
        // The packet is not inspected; the hint is returned unchanged after logging.
        return hint.also {
            MeshLogger.d("QoS: Explicit hint → ${it.name}")
        }
    }
}
