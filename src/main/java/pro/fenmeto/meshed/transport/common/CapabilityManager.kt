package pro.fenmeto.meshed.transport.common

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.CapabilityMessage
import pro.fenmeto.meshed.core.CapabilityMessageType
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.core.TransportCapability
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages peer capability exchange and caching
 *
 * Responsibilities:
 * - Store peer capabilities with expiration
 * - Handle capability messages (REQUEST, RESPONSE, UPDATE)
 * - Clean up expired entries
 * - Provide capability queries
 */
class CapabilityManager(
    private val deviceId: String?,
    private val localCapability: TransportCapability,
    private val cacheExpirationMs: Long = DEFAULT_CACHE_EXPIRATION_MS
) {

    /**
     * Cached peer capability with timestamp for expiration
     */
    private data class CachedCapability(
        val capability: TransportCapability,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun isExpired(expirationMs: Long): Boolean {
            return System.currentTimeMillis() - timestamp > expirationMs
        }
    }

    private val peerCapabilities = ConcurrentHashMap<String, CachedCapability>()

    /**
     * Callback for Thread network credentials
     */
    var onThreadCredentialsReceived: ((ByteArray) -> Unit)? = null

    /**
     * Handle incoming capability message
     *
     * @param packet Packet containing capability message
     * @return CapabilityResponse indicating action to take
     */
    fun handleCapabilityMessage(packet: Packet): CapabilityResponse? {
        return try {
            val capMessage = CapabilityMessage.fromByteArray(packet.payload)

            when (capMessage.type) {
                CapabilityMessageType.REQUEST -> {
                    MeshLogger.i("Received capability request from ${packet.source}")
                    CapabilityResponse(
                        type = ResponseType.SEND_RESPONSE,
                        targetPeerId = packet.source
                    )
                }

                CapabilityMessageType.RESPONSE, CapabilityMessageType.UPDATE -> {
                    capMessage.capability?.let { peerCap ->
                        val peerDeviceId = peerCap.deviceId ?: return null

                        // Cache peer capability
                        peerCapabilities[peerDeviceId] = CachedCapability(peerCap)
                        MeshLogger.i("Received capabilities from $peerDeviceId: ${peerCap.getAvailableTransports().joinToString(", ")}")

                        // Handle Thread credentials if present
                        if (peerCap.hasThread && peerCap.threadCredentials != null && localCapability.hasThread) {
                            onThreadCredentialsReceived?.invoke(peerCap.threadCredentials!!)
                            MeshLogger.i("Joining Thread network from ${peerCap.deviceId}")
                        }
                    }
                    null
                }
            }
        } catch (e: Exception) {
            MeshLogger.e("Failed to handle capability message", e)
            null
        }
    }

    /**
     * Create capability response packet
     *
     * @param peerId Peer to send response to
     * @return Packet containing local capability response
     */
    fun createCapabilityResponse(peerId: String?): Packet {
        val response = CapabilityMessage(
            type = CapabilityMessageType.RESPONSE,
            capability = localCapability
        )

        return Packet(
            source = deviceId ?: "",
            destination = peerId ?: "",
            payload = response.toByteArray(),
            ttl = 1,
            type = PacketType.CAPABILITY
        )
    }

    /**
     * Create capability request packet
     *
     * @param peerId Peer to request capabilities from
     * @return Packet containing capability request
     */
    fun createCapabilityRequest(peerId: String?): Packet {
        val request = CapabilityMessage(
            type = CapabilityMessageType.REQUEST,
            capability = null
        )

        return Packet(
            source = deviceId ?: "",
            destination = peerId ?: "",
            payload = request.toByteArray(),
            ttl = 1,
            type = PacketType.CAPABILITY
        )
    }

    /**
     * Get capability for a specific peer
     *
     * @param peerId Peer device ID
     * @return TransportCapability if cached, null otherwise
     */
    fun getPeerCapability(peerId: String?): TransportCapability? {
        if (peerId == null) return null

        val cached = peerCapabilities[peerId] ?: return null

        return if (cached.isExpired(cacheExpirationMs)) {
            MeshLogger.d("Capability cache expired for $peerId, removing")
            peerCapabilities.remove(peerId)
            null
        } else {
            cached.capability
        }
    }

    /**
     * Clean up expired capability entries
     */
    fun cleanupExpired() {
        peerCapabilities.entries.removeAll { (peerId, cached) ->
            val expired = cached.isExpired(cacheExpirationMs)
            if (expired) {
                MeshLogger.d("Removing expired capability for $peerId")
            }
            expired
        }
    }

    /**
     * Clear all cached capabilities
     */
    fun clear() {
        peerCapabilities.clear()
    }

    /**
     * Check if data is a capability message
     *
     * @param data Byte array to check
     * @return true if this is a capability message
     */
    fun isCapabilityMessage(data: ByteArray): Boolean {
        if (data.isEmpty()) return false
        val firstByte = data[0].toInt()
        return firstByte in listOf(1, 2, 3)
    }

    /**
     * Check if a packet is a capability message: a CAPABILITY packet whose payload is one, so that
     * data and control packets (such as cluster messages) starting with 1, 2 or 3 go to the router
     */
    fun isCapabilityMessage(packet: Packet): Boolean =
        packet.type == PacketType.CAPABILITY && isCapabilityMessage(packet.payload)

    /**
     * Result of handling a capability message
     */
    data class CapabilityResponse(
        val type: ResponseType,
        val targetPeerId: String?
    )

    enum class ResponseType {
        SEND_RESPONSE
    }

    companion object {
        const val DEFAULT_CACHE_EXPIRATION_MS = 300_000L // 5 minutes
    }
}
