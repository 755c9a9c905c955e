package pro.fenmeto.meshed.core

/**
 * Exception specific to routing failures.
 */
class RoutingException(message: String?, cause: Throwable? = null) : MeshException(message, cause)
