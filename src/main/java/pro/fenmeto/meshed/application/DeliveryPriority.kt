/*
 * Ranks delivery priority by integer code and sets how many retries each level allows.
 */
package pro.fenmeto.meshed.application

/**
 * Delivery priority levels.
 */
enum class DeliveryPriority(val value: Int) {
    LOW(0),      // Best effort
    NORMAL(1),   // Standard delivery
    HIGH(2),     // High priority delivery
    CRITICAL(3); // Must be delivered

    companion object {
        /**
         * Any unknown code maps to NORMAL.
         */
        fun fromValue(value: Int): DeliveryPriority =
            values().find { it.value == value } ?: NORMAL
    }

    fun getMaxRetries(): Int = when (this) {
        LOW -> 1
        NORMAL -> 3
        HIGH -> 5
        CRITICAL -> 999
    }
}
