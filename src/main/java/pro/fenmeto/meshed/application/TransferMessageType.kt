/*
 * Byte tags marking metadata, chunk and acknowledgement transfer messages.
 */
package pro.fenmeto.meshed.application

/**
 * Message types for file transfer protocol.
 */
object TransferMessageType {
    const val METADATA: Byte = 0x01
    const val CHUNK: Byte = 0x02
    const val ACK: Byte = 0x03
}
