package pro.fenmeto.meshed.transport.gatt

/**
 * Exception wrapper for GATT errors.
 */
class GattException(val error: GattError) : Exception(error.toString())
