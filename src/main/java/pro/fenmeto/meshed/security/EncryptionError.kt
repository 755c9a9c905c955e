package pro.fenmeto.meshed.security

/**
 * Sealed class for encryption-related errors
 */
sealed class EncryptionError {
    /**
     * Required encryption key is missing
     */
    data class MissingKey(val keyLevel: KeyLevel) : EncryptionError()

    /**
     * Invalid key size (must be 16 bytes for AES-128)
     */
    data class InvalidKeySize(val actualSize: Int, val expectedSize: Int) : EncryptionError()

    /**
     * Encryption operation failed
     */
    data class EncryptionFailed(val reason: String?, val cause: Throwable? = null) : EncryptionError()

    /**
     * Decryption operation failed
     */
    data class DecryptionFailed(val reason: String?, val cause: Throwable? = null) : EncryptionError()

    fun toMessage(): String = when (this) {
        is MissingKey -> "Missing encryption key for level: $keyLevel"
        is InvalidKeySize -> "Invalid key size: $actualSize bytes (expected $expectedSize)"
        is EncryptionFailed -> "Encryption failed: $reason"
        is DecryptionFailed -> "Decryption failed: $reason (possibly corrupted data or wrong key)"
    }
}
