package pro.fenmeto.meshed.di

import pro.fenmeto.meshed.transport.Transport

/**
 * Interface for selecting the optimal transport for a given destination.
 *
 * Implementations can use different strategies like:
 * - Link quality (RSSI)
 * - Transport priority
 * - Available transport capabilities
 * - Load balancing
 */
interface TransportSelectionStrategy {
    /**
     * Selects the best transport for sending data to the destination.
     *
     * @param availableTransports List of available transports
     * @param destination Target device ID, or null for broadcast
     * @param payloadSize Size of the payload in bytes
     * @return Selected transport
     */
    fun selectTransport(
        availableTransports: List<Transport>,
        destination: String?,
        payloadSize: Int,
    ): Transport
}
