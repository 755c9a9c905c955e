/*
 * Runs a suspending operation up to maxRetries times, waiting longer after each failure, and wraps
 * the outcome in a Result instead of throwing. Each failure is logged and passed to onRetry before
 * any pause. Cancellation is rethrown rather than retried.
 */
package pro.fenmeto.meshed.transport.common

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Common retry policy for transport send operations.
 *
 * Encapsulates retry logic for failed send operations with configurable
 * retry count and delay strategy.
 *
 * @param maxRetries Maximum number of retry attempts
 * @param baseDelayMs Base delay between retries in milliseconds
 */
class SendRetryPolicy(
    private val scope: CoroutineScope,
    private val maxRetries: Int = 3,
    private val baseDelayMs: Long = 500
) {
    /**
     * Execute an operation with retry logic.
     *
     * @param operation The suspending operation to execute
     * @param onRetry Callback invoked after each failed attempt
     * @return Result of the operation (success or failure)
     */
    suspend fun <T> executeWithRetry(
        operation: suspend () -> T,
        onRetry: (attempt: Int, exception: Exception) -> Unit = { _, _ -> }
    ): Result<T> {
        var lastException: Exception? = null

        // maxRetries counts total attempts, not extra ones after the first; with zero or a
        // negative value the body never runs.
        repeat(maxRetries) { attempt ->
            try {
                val result = operation()
                // Returning here leaves the whole function at once, so no later attempts run.
                return Result.success(result)
            } catch (e: CancellationException) {
                // Always propagate cancellation
                throw e
            } catch (e: Exception) {
                lastException = e
                MeshLogger.w("Operation failed (attempt ${attempt + 1}/$maxRetries): ${e.message}")
                onRetry(attempt + 1, e)

                // Delays grow linearly: with the defaults, failures of attempts one and two wait
                // 500 and 1000 ms, and the third failure returns without waiting.
                if (attempt < maxRetries - 1) {
                    // Linear backoff
                    delay(baseDelayMs * (attempt + 1))
                }
            }
        }

        // The fallback exception is reached only when no attempt ran, since every failed attempt
        // sets lastException.
        return Result.failure(lastException ?: RuntimeException("Unknown error"))
    }
}
