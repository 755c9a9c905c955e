/*
 * Lists the connection states a mesh transport can report.
 */
package pro.fenmeto.meshed.core

/**
 * Connection states for mesh transport
 */
enum class ConnectionState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    ERROR
}
