/*
 * Lists the lifecycle stages a peer link moves through.
 */
package pro.fenmeto.meshed.transport.gatt

/**
 * Connection state for a peer.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
