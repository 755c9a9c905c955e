package pro.fenmeto.meshed.security

/**
 * Authentication error types.
 */
sealed class AuthenticationError {
    /**
     * Missing authentication key.
     */
    data object MissingKey : AuthenticationError()

    /**
     * Invalid key size.
     * Contains the actual size and expected minimum size.
     */
    data class InvalidKeySize(
        val actualSize: Int,
        val expectedSize: Int
    ) : AuthenticationError()

    /**
     * Authentication failed.
     * Contains a human-readable reason for failure.
     */
    data class AuthenticationFailed(
        val reason: String?,
        val cause: Throwable? = null
    ) : AuthenticationError()

    /**
     * Convert error to human-readable message.
     */
    fun toMessage(): String = when (this) {
        is MissingKey -> "Missing authentication key"
        is InvalidKeySize -> "Invalid key size: $actualSize bytes (expected at least $expectedSize)"
        is AuthenticationFailed -> "Authentication failed: $reason"
    }
}
