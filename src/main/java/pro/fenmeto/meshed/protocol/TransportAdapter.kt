/*
 * Wraps outgoing bytes in DATA packets from this device and hands them to a transport set later;
 * sends made before setTransport are logged and dropped.
 */
package pro.fenmeto.meshed.protocol

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger

class TransportAdapter(
    private val deviceId: String?
) {
    @Volatile
    private var transport: Transport? = null

    fun setTransport(transport: Transport) {
        this.transport = transport
    }

    fun send(data: ByteArray, destination: String?) {
        // Reading the volatile field once keeps the null check and the send on the same transport
        // even if setTransport runs concurrently.
        val currentTransport = transport
        if (currentTransport == null) {
            MeshLogger.w("TransportAdapter: send called before setTransport - packet dropped")
            return
        }
        // Every packet starts with a TTL of 5, and the destination goes both into the packet and
        // to the transport call.
        val packet = Packet(
            source = deviceId,
            destination = destination,
            payload = data,
            ttl = 5,
            type = PacketType.DATA
        )
        currentTransport.send(packet, destination)
    }
}
