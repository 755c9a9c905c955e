/*
 * Lists the GATT failure kinds a caller can branch on; toString gives the readable text that
 * GattException uses as its message.
 */
package pro.fenmeto.meshed.transport.gatt

/**
 * Errors that can occur during GATT operations.
 */
sealed class GattError {
    data class ConnectionFailed(val reason: String?) : GattError()
    data class DeviceNotFound(val address: String?) : GattError()
    object BluetoothDisabled : GattError()

    /**
     * A null reason or address prints as "Unknown".
     */
    override fun toString(): String = when (this) {
        is ConnectionFailed -> "ConnectionFailed: ${reason ?: "Unknown"}"
        is DeviceNotFound -> "DeviceNotFound: ${address ?: "Unknown"}"
        BluetoothDisabled -> "BluetoothDisabled"
    }
}
