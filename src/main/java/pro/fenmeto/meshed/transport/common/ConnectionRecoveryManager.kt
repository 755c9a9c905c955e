/*
 * Drives per-node reconnection with exponential backoff, a circuit breaker that blocks a node for
 * a cooldown once its retries run out, and a periodic health sweep over nodes that have a recorded
 * result. scheduleReconnect checks the node's breaker and retry count, then launches a delayed
 * attempt on the given scope; a failed attempt raises the counter and schedules the next one,
 * which waits longer. Success resets the counter, marks the node healthy and closes its breaker.
 * Reconnect results and the health sweep both write into the same ConnectionHealth entries through
 * updateHealth, and connection priorities only set the order of the sweep.
 */
package pro.fenmeto.meshed.transport.common

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages automatic reconnection with exponential backoff and health monitoring.
 *
 * Features:
 * - Automatic reconnection with configurable retry limits
 * - Exponential backoff with jitter
 * - Separate retry counters per node
 * - Health check monitoring for all connections
 * - Circuit breaker pattern to prevent cascade failures
 * - Connection priorities for health check ordering
 */
class ConnectionRecoveryManager(
    private val scope: CoroutineScope,
    private val maxRetries: Int = 5,
    private val baseDelayMs: Long = 1000L,
    private val maxDelayMs: Long = 30000L,
    private val healthCheckIntervalMs: Long = 10000L,
    private val unhealthyThreshold: Int = 3, // Number of consecutive failures before marking unhealthy
    private val circuitBreakerCooldownMs: Long = 60000L // Cooldown before trying again after max retries
) {
    /**
     * At most one pending reconnect job per node; scheduling again cancels and replaces the stored
     * job.
     */
    private val reconnectJobs = ConcurrentHashMap<String, Job>()
    /**
     * Failed attempts in the current reconnect sequence; a missing entry reads as zero.
     */
    private val retryCounters = ConcurrentHashMap<String?, Int>()
    /**
     * Its keys are the only nodes the health sweep visits; an entry appears the first time
     * updateHealth runs for a node.
     */
    private val connectionHealth = ConcurrentHashMap<String, ConnectionHealth>()
    /**
     * Created lazily per node; a missing entry is reported as CLOSED.
     */
    private val circuitBreakers = ConcurrentHashMap<String?, CircuitBreakerState>()
    /**
     * Read only to order the health sweep; nodes without an entry sort as priority 0.
     */
    private val connectionPriorities = ConcurrentHashMap<String, Int>() // Higher number = higher priority
    /**
     * Replaced whenever startHealthMonitor runs, so only one sweep loop is active.
     */
    private var healthMonitorJob: Job? = null
    private var healthMonitorCallback: HealthMonitorCallback? = null

    /**
     * Circuit breaker states.
     */
    enum class CircuitState {
        CLOSED, // Normal operation
        OPEN, // No connections allowed
        HALF_OPEN // Testing if recovered
    }

    /**
     * Circuit breaker state for a node.
     */
    data class CircuitBreakerState(
        var state: CircuitState = CircuitState.CLOSED,
        var openedAt: Long = 0L,
        var halfOpenAttempts: Int = 0
    )

    /**
     * Callback for reconnection attempts.
     */
    interface ReconnectCallback {
        /**
         * Returning false or throwing both count as a failed attempt and lead to another scheduled
         * retry.
         */
        suspend fun attemptReconnect(nodeId: String?): Boolean
        fun onReconnectSuccess(nodeId: String?)
        /**
         * attempts is the new failure count, starting at 1 for the first failure.
         */
        fun onReconnectFailed(nodeId: String?, attempts: Int)
        /**
         * Called after the breaker has been opened and before the retry counter is cleared.
         */
        fun onMaxRetriesExceeded(nodeId: String?)
    }

    /**
     * Callback for health monitoring.
     */
    interface HealthMonitorCallback {
        suspend fun checkNodeHealth(nodeId: String?): Boolean
        fun onNodeBecameUnhealthy(nodeId: String?)
        fun onNodeRecovered(nodeId: String?)
    }

    /**
     * Schedules a reconnection attempt for the given peer.
     *
     * @param nodeId The ID of the node to reconnect to
     * @param callback The callback to execute reconnection logic
     */
    fun scheduleReconnect(nodeId: String?, callback: ReconnectCallback) {
        // Cancel any existing reconnection job
        reconnectJobs[nodeId]?.cancel()

        // Check circuit breaker
        val circuitBreaker = circuitBreakers.getOrPut(nodeId) { CircuitBreakerState() }
        // This check can also move an OPEN breaker to HALF_OPEN once its cooldown has passed.
        if (!canAttemptConnection(nodeId, circuitBreaker)) {
            MeshLogger.w("Circuit breaker OPEN for $nodeId, skipping reconnect")
            return
        }

        val currentRetries = retryCounters.getOrPut(nodeId) { 0 }

        // With maxRetries 5, attempts run for counts 0 through 4, and the sixth call sees 5 and
        // stops the sequence.
        if (currentRetries >= maxRetries) {
            MeshLogger.w("Max retries ($maxRetries) exceeded for $nodeId")

            // Open circuit breaker
            openCircuitBreaker(nodeId)

            callback.onMaxRetriesExceeded(nodeId)

            // Reset the retry counter for the next reconnection sequence
            resetRetryCounter(nodeId)

            return
        }

        // The launched attempt and its job entry use this non-null id.
        val safeNodeId = nodeId ?: return

        // Each failure raises currentRetries, so the wait roughly doubles from one attempt to the
        // next.
        val delay = calculateBackoffDelay(currentRetries)
        MeshLogger.d("Scheduling reconnect for $safeNodeId in ${delay}ms (attempt ${currentRetries + 1}/$maxRetries)")

        // Runs on the caller's scope, so cancelling that scope also stops pending attempts.
        val job = scope.launch {
            // Cancelling the job during this wait ends it without calling attemptReconnect.
            delay(delay)

            try {
                // Latency covers only the reconnect call, not the backoff wait before it.
                val startTime = System.currentTimeMillis()
                val success = callback.attemptReconnect(safeNodeId)
                val latency = System.currentTimeMillis() - startTime

                if (success) {
                    MeshLogger.i("Reconnection successful for $safeNodeId (latency: ${latency}ms)")
                    // Cleared before onReconnectSuccess, so the callback sees getRetryCount return
                    // 0.
                    resetRetryCounter(safeNodeId)
                    updateHealth(safeNodeId, true, latency)
                    closeCircuitBreaker(safeNodeId)
                    callback.onReconnectSuccess(safeNodeId)
                } else {
                    // Stored before rescheduling, so the next call reads the higher count and
                    // waits longer; it also hits the maxRetries limit after enough failures.
                    retryCounters[safeNodeId] = currentRetries + 1
                    updateHealth(safeNodeId, false)
                    callback.onReconnectFailed(safeNodeId, currentRetries + 1)
                    // Trigger next retry automatically
                    scheduleReconnect(safeNodeId, callback)
                }
            } catch (e: CancellationException) {
                // Re-throw cancellation to properly stop the coroutine
                throw e
            } catch (e: Exception) {
                // An exception is treated the same as a false result: the counter goes up, health
                // records a failure and another attempt is scheduled.
                MeshLogger.e("Reconnect attempt failed for $safeNodeId", e)
                retryCounters[safeNodeId] = currentRetries + 1
                updateHealth(safeNodeId, false)
                callback.onReconnectFailed(safeNodeId, currentRetries + 1)
                scheduleReconnect(nodeId, callback)
            }
        }

        // The job is stored after launch; the wait inside the job comes first, so the entry is in
        // place before any attempt runs.
        reconnectJobs[safeNodeId] = job
    }

    /**
     * Schedules a reconnection with priority (for important connections).
     *
     * @param nodeId The ID of the node to reconnect to
     * @param priority Higher number = higher priority
     * @param callback The callback to execute reconnection logic
     */
    fun scheduleReconnectWithPriority(nodeId: String?, priority: Int, callback: ReconnectCallback) {
        // Null ids are dropped, so neither a priority nor a reconnect is recorded for them.
        if (nodeId == null) return
        connectionPriorities[nodeId] = priority
        scheduleReconnect(nodeId, callback)
    }

    /**
     * Cancels reconnection attempts for the given peer.
     *
     * @param nodeId The ID of the node to cancel reconnection for
     */
    fun cancelReconnect(nodeId: String?) {
        // Cancels the job, forgets it and restarts the count, while the node's health, breaker and
        // priority stay as they are.
        reconnectJobs[nodeId]?.cancel()
        reconnectJobs.remove(nodeId)
        resetRetryCounter(nodeId)
    }

    /**
     * Cancels all reconnection attempts and health monitoring.
     */
    fun cancelAll() {
        // Clears jobs and retry counts, but keeps health entries, breakers and priorities.
        reconnectJobs.values.forEach { it.cancel() }
        reconnectJobs.clear()
        retryCounters.clear()
        stopHealthMonitor()
    }

    /**
     * Starts periodic health monitoring for all connections.
     *
     * @param callback The callback for health check operations
     */
    fun startHealthMonitor(callback: HealthMonitorCallback) {
        // The callback is stored before the loop starts, because each sweep reads it from this
        // field.
        healthMonitorCallback = callback
        healthMonitorJob?.cancel()

        healthMonitorJob = scope.launch {
            while (isActive) {
                // The first sweep runs one full interval after start, not right away.
                delay(healthCheckIntervalMs)
                checkAllNodesHealth()
            }
        }
    }

    /**
     * Stops health monitoring.
     */
    fun stopHealthMonitor() {
        // Clearing the callback makes any later sweep return at once.
        healthMonitorJob?.cancel()
        healthMonitorJob = null
        healthMonitorCallback = null
    }

    /**
     * Checks health of all tracked nodes.
     */
    private suspend fun checkAllNodesHealth() {
        // Read once, so a sweep already running keeps this callback even if monitoring is stopped
        // partway through.
        val callback = healthMonitorCallback ?: return

        // Sort by priority (high to low)
        val sortedNodes = connectionHealth.keys.sortedByDescending { nodeId ->
            connectionPriorities[nodeId] ?: 0
        }

        for (nodeId in sortedNodes) {
            try {
                // Read before updateHealth, so the comparison below sees a real transition; a node
                // with no entry counts as healthy.
                val wasHealthy = connectionHealth[nodeId]?.isHealthy ?: true
                val checkPassed = callback.checkNodeHealth(nodeId)

                updateHealth(nodeId, checkPassed)
                val isHealthy = connectionHealth[nodeId]?.isHealthy ?: checkPassed

                // Notify state changes
                if (wasHealthy && !isHealthy) {
                    // Became unhealthy
                    callback.onNodeBecameUnhealthy(nodeId)
                } else if (!wasHealthy && isHealthy) {
                    // Recovered
                    callback.onNodeRecovered(nodeId)
                }
            } catch (e: CancellationException) {
                // Rethrown so that stopping the monitor ends the loop instead of logging it as a
                // failed check.
                throw e
            } catch (e: Exception) {
                MeshLogger.e("Health check failed for $nodeId", e)
                // A thrown check counts as a failure but fires neither transition callback.
                updateHealth(nodeId, false)
            }
        }
    }

    /**
     * Calculates the backoff delay using exponential backoff strategy.
     * Formula: min(baseDelay * 2^retryCount + jitter, maxDelay)
     */
    private fun calculateBackoffDelay(retryCount: Int): Long {
        // The power of two is cut to a whole number before scaling; for retryCount 2 and base 1000
        // this gives 4000.
        val exponentialDelay = baseDelayMs * 2.0.pow(retryCount.toDouble()).toLong()
        // Adds up to half of baseDelayMs, so with base 1000 retry 2 waits between 4000 and 4499
        // ms.
        val jitter = (Math.random() * baseDelayMs * 0.5).toLong() // 0-50% jitter
        // The cap matters from retryCount 5 upward with the defaults: 32000 is cut to 30000.
        return min(exponentialDelay + jitter, maxDelayMs)
    }

    /**
     * Resets the retry counter for a specific peer.
     */
    internal fun resetRetryCounter(nodeId: String?) {
        // Removing the entry is the same as setting it to zero, because readers default a missing
        // entry to 0.
        retryCounters.remove(nodeId)
    }

    /**
     * Updates connection health metrics.
     */
    internal fun updateHealth(nodeId: String, success: Boolean, latencyMs: Long = 0L) {
        // Creates the entry on first use, which also adds the node to the health sweep.
        val health = connectionHealth.getOrPut(nodeId) { ConnectionHealth(nodeId) }

        if (success) {
            health.lastSuccessTime = System.currentTimeMillis()
            health.failureCount = 0
            health.isHealthy = true
            // Latency is only updated on success, so it keeps the last successful value through
            // later failures.
            health.latencyMs = latencyMs
            health.consecutiveSuccesses++
        } else {
            // With threshold 3, the first two failures leave the node healthy and the third marks
            // it unhealthy; any success resets the count.
            health.failureCount++
            health.consecutiveSuccesses = 0

            // Healthy only while below the failure threshold
            health.isHealthy = health.failureCount < unhealthyThreshold
        }
    }

    /**
     * Checks if connection attempt is allowed based on circuit breaker state.
     */
    private fun canAttemptConnection(nodeId: String?, circuitBreaker: CircuitBreakerState): Boolean {
        return when (circuitBreaker.state) {
            CircuitState.CLOSED -> true
            CircuitState.OPEN -> {
                // Example: opened at T with a 60000 ms cooldown, a call at T+59000 is refused and
                // one at T+60000 moves to HALF_OPEN.
                val elapsed = System.currentTimeMillis() - circuitBreaker.openedAt
                if (elapsed >= circuitBreakerCooldownMs) {
                    // Try half-open
                    circuitBreaker.state = CircuitState.HALF_OPEN
                    // The half-open allowance starts at zero on every entry to HALF_OPEN, and this
                    // call takes its one trial.
                    circuitBreaker.halfOpenAttempts = 0
                    MeshLogger.d("Circuit breaker for $nodeId moved to HALF_OPEN")
                    canAttemptConnection(nodeId, circuitBreaker)
                } else {
                    false
                }
            }
            // Attempts are allowed while halfOpenAttempts is below one; only a success, through
            // closeCircuitBreaker, returns the breaker to CLOSED, and a call after the trial (it
            // failed) opens it again.
            CircuitState.HALF_OPEN -> {
                // Allow limited attempts in half-open state
                (circuitBreaker.halfOpenAttempts++ < 1).also { if (!it) openCircuitBreaker(nodeId) }
            }
        }
    }

    /**
     * Opens circuit breaker for a node.
     */
    private fun openCircuitBreaker(nodeId: String?) {
        // Created if missing, so the breaker can be opened even for a node with no prior entry.
        val circuitBreaker = circuitBreakers.getOrPut(nodeId) { CircuitBreakerState() }
        circuitBreaker.state = CircuitState.OPEN
        circuitBreaker.openedAt = System.currentTimeMillis()
        MeshLogger.w("Circuit breaker OPENED for $nodeId")
    }

    /**
     * Closes circuit breaker for a node (successful connection).
     */
    internal fun closeCircuitBreaker(nodeId: String) {
        // A node with no breaker entry is already reported as CLOSED, so nothing is created here.
        circuitBreakers[nodeId]?.let { cb ->
            cb.state = CircuitState.CLOSED
            cb.halfOpenAttempts = 0
            MeshLogger.d("Circuit breaker CLOSED for $nodeId")
        }
    }

    /**
     * Gets the connection health for a specific node.
     */
    fun getConnectionHealth(nodeId: String?): ConnectionHealth? {
        return connectionHealth[nodeId]
    }

    /**
     * Gets whether a node is considered healthy.
     */
    fun isNodeHealthy(nodeId: String?): Boolean {
        // A node with no recorded result is reported as healthy.
        return connectionHealth[nodeId]?.isHealthy ?: true
    }

    /**
     * Gets the current retry count for a peer.
     */
    fun getRetryCount(nodeId: String?): Int {
        return retryCounters[nodeId] ?: 0
    }

    /**
     * Gets circuit breaker state for a node.
     */
    fun getCircuitBreakerState(nodeId: String?): CircuitState {
        // A missing breaker, including after resetCircuitBreaker, reads as CLOSED.
        return circuitBreakers[nodeId]?.state ?: CircuitState.CLOSED
    }

    /**
     * Sets priority for a connection.
     */
    fun setConnectionPriority(nodeId: String?, priority: Int) {
        if (nodeId == null) return
        connectionPriorities[nodeId] = priority
    }

    /**
     * Gets priority for a connection.
     */
    fun getConnectionPriority(nodeId: String?): Int {
        return connectionPriorities[nodeId] ?: 0
    }

    /**
     * Gets the last recorded latency for a node.
     */
    fun getAverageLatency(nodeId: String?): Long {
        // Returns the latency of the most recent successful reconnect, not an average; it is 0 if
        // none was recorded.
        return connectionHealth[nodeId]?.latencyMs ?: 0L
    }

    /**
     * Gets all health statuses.
     */
    fun getAllHealthStatuses(): Map<String, ConnectionHealth> {
        // Returns a new map, but its values are the same mutable ConnectionHealth objects that
        // updateHealth changes.
        return connectionHealth.toMap()
    }

    /**
     * Resets circuit breaker for a node.
     */
    fun resetCircuitBreaker(nodeId: String?) {
        // The next scheduleReconnect creates a fresh CLOSED breaker, which drops any remaining
        // cooldown.
        circuitBreakers.remove(nodeId)
    }

    /**
     * Represents the health status of a connection.
     */
    data class ConnectionHealth(
        val nodeId: String?,
        var lastSuccessTime: Long = System.currentTimeMillis(),
        var failureCount: Int = 0,
        var isHealthy: Boolean = true,
        var latencyMs: Long = 0L,
        var consecutiveSuccesses: Int = 0
    )
}
