package pro.fenmeto.meshed.utils

/**
 * Exception thrown when packet deserialization fails
 *
 * Wraps DeserializationError for exception-based error handling
 */
class DeserializationException(
    val error: DeserializationError
) : Exception(error.toMessage())
