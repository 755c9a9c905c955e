/*
 * Holds a snapshot of fragment reassembly progress and derives completeness and age from it, with
 * times in epoch milliseconds.
 */
package pro.fenmeto.meshed.protocol

/**
 * Statistics about message reassembly buffer
 */
data class BufferStats(
    val fragmentsReceived: Int,
    val fragmentsExpected: Int,
    val bufferSizeBytes: Int,
    val firstFragmentTime: Long,
    val lastFragmentTime: Long
) {
    /**
     * Calculate completion percentage
     */
    fun getCompletionPercentage(): Float {
        // Zero expected fragments yields 0 rather than dividing by zero; 3 of 4 gives 75.0.
        return if (fragmentsExpected == 0) 0f
        else (fragmentsReceived.toFloat() / fragmentsExpected) * 100f
    }

    /**
     * Check if all fragments received
     */
    fun isComplete(): Boolean {
        // A positive expected count keeps an empty 0-of-0 buffer from counting as complete.
        return fragmentsReceived == fragmentsExpected && fragmentsExpected > 0
    }

    /**
     * Calculate age of buffer in milliseconds
     */
    fun getAgeMs(): Long {
        return System.currentTimeMillis() - firstFragmentTime
    }
}
