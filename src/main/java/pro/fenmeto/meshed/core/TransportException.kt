package pro.fenmeto.meshed.core

/**
 * Exception specific to transport failures.
 */
class TransportException(message: String?, cause: Throwable? = null) : MeshException(message, cause)
