package pro.fenmeto.meshed.protocol

/**
 * Message priority for delivery
 */
enum class DeliveryPriority(val value: Int) {
    LOW(0),
    NORMAL(1),
    HIGH(2),
    CRITICAL(3);

    companion object {
        fun fromValue(value: Int) = values().find { it.value == value } ?: NORMAL
    }

    /**
     * Maximum retry attempts for this priority
     */
    fun getMaxRetries(): Int = when (this) {
        LOW -> 1
        NORMAL -> 3
        HIGH -> 5
        CRITICAL -> 999
    }
}
