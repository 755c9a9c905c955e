package pro.fenmeto.meshed.security

/**
 * Authentication exception wrapper.
 */
class AuthenticationException(
    val error: AuthenticationError
) : Exception(error.toMessage())
