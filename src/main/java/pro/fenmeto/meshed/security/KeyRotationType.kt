package pro.fenmeto.meshed.security

/**
 * Type of key rotation event.
 */
enum class KeyRotationType {
    /** Network-wide key rotation */
    NETWORK,

    /** Application key rotation */
    APPLICATION,

    /** Device key rotation */
    DEVICE
}
