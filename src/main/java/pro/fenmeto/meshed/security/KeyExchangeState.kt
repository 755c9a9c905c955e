package pro.fenmeto.meshed.security

/**
 * State of a key exchange process.
 */
enum class KeyExchangeState {
    /** Exchange initiated */
    INITIATED,

    /** Exchange responded to */
    RESPONDED,

    /** Exchange completed successfully */
    COMPLETED,

    /** Exchange failed */
    FAILED
}
