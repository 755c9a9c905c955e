package pro.fenmeto.meshed.core

/**
 * Base exception for mesh library operations.
 *
 * @param message Error message
 * @param cause Optional underlying cause
 */
open class MeshException(
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)
