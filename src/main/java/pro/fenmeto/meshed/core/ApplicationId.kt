/*
 * Wraps an application identifier string and rejects blank values in its initializer, while
 * fromStringOrNull gives a non-throwing path for optional input.
 */
package pro.fenmeto.meshed.core

/**
 * ApplicationId - Meaningful type for application identifier.
 *
 * ## Guarantees
 * - Non-blank string value when wrapped (not null)
 * - Type safety for application identifiers
 *
 * ## Implementation
 * Uses value class for zero runtime overhead - same performance as raw String.
 */
@JvmInline
value class ApplicationId(val value: String) {
    init {
        require(value.isNotBlank()) { "ApplicationId cannot be blank" }
    }

    /**
     * Returns the bare value, so string templates print the identifier rather than a wrapper form.
     */
    override fun toString(): String = value

    companion object {
        /**
         * Creates ApplicationId from a nullable string.
         * Returns null if the string is null or blank.
         */
        fun fromStringOrNull(value: String?): ApplicationId? = value?.takeIf { it.isNotBlank() }?.let { ApplicationId(it) }
    }
}
