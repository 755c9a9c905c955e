package pro.fenmeto.meshed.security

/**
 * Exception wrapper for encryption errors
 */
class EncryptionException(
    val error: EncryptionError
) : Exception(error.toMessage())
