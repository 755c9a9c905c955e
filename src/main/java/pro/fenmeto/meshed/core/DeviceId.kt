/*
 * Wraps a device identifier string and enforces non-blank content at construction, so every
 * DeviceId instance holds usable text.
 */
package pro.fenmeto.meshed.core

/**
 * DeviceId - Meaningful type for device identifier to prevent misuse.
 *
 * Wraps a string representing a unique device identifier.
 *
 * ## Guarantees
 * - Non-blank string value (validated at construction)
 * - Type safety prevents mixing device IDs with other string types
 * - Zero runtime overhead via value class optimization
 *
 * ## Usage
 * ```kotlin
 * val deviceId = DeviceId(value)  // Throws if blank
 * val nullableDeviceId = DeviceId.fromStringOrNull(value)  // Returns null if blank
 * ```
 */
@JvmInline
value class DeviceId(val value: String) {
    init {
        require(value.isNotBlank()) { "DeviceId cannot be blank" }
    }

    /**
     * Yields the raw string, so logging and templates show the identifier itself.
     */
    override fun toString(): String = value

    /**
     * fromStringOrNull filters out null and blank input before construction, so it never reaches
     * the throwing initializer, and "  " returns null.
     */
    companion object {
        /**
         * Creates DeviceId from a nullable string.
         * Returns null if the string is null or blank.
         */
        fun fromStringOrNull(value: String?): DeviceId? = value?.takeIf { it.isNotBlank() }?.let { DeviceId(it) }
    }
}
