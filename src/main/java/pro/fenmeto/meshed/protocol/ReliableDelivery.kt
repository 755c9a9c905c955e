/*
 * Contract for sending data with a priority, processing incoming bytes, and reporting delivered
 * messages and per-id status through callbacks until dispose.
 */
package pro.fenmeto.meshed.protocol

import pro.fenmeto.meshed.protocol.rsp.RspMessage

interface ReliableDelivery {
    suspend fun send(destination: String?, data: ByteArray, priority: DeliveryPriority = DeliveryPriority.NORMAL)

    fun processIncoming(data: ByteArray, source: String?)

    fun setDeliveryCallback(callback: (RspMessage) -> Unit)

    fun setStatusCallback(callback: (String, DeliveryStatus) -> Unit)

    suspend fun getMetrics(): DeliveryMetrics

    var orderingEnabled: Boolean
        get() = true
        set(_) {}

    suspend fun getPendingCount(): Int = 0

    fun dispose()
}
