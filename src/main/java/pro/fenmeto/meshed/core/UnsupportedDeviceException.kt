package pro.fenmeto.meshed.core

/**
 * Exception thrown when the device does not support required features.
 */
class UnsupportedDeviceException(message: String?) : MeshException(message)
