/*
 * Runs ConnectionRecoveryManager and SendRetryPolicy inside runTest, so their delays pass on the
 * test scheduler's virtual clock and timings can be asserted exactly. Reconnector stands in for a
 * link: it stamps each reconnect attempt with currentTime and counts the outcome callbacks. Each
 * manager gets the test scope, so its coroutines advance only under advanceUntilIdle or
 * advanceTimeBy. The recovery tests walk the circuit breaker through closed, open and half-open
 * states. The retry tests check attempt counts, total virtual delay and that cancellation escapes
 * unretried.
 */
package pro.fenmeto.meshed.transport

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.fenmeto.meshed.transport.common.ConnectionRecoveryManager
import pro.fenmeto.meshed.transport.common.ConnectionRecoveryManager.CircuitState
import pro.fenmeto.meshed.transport.common.SendRetryPolicy

/** ConnectionRecoveryManager and SendRetryPolicy on virtual time. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class TransportRecoveryRetryTest {

    /** Records what the manager reports; attempts succeed once `succeed` is true. */
    private class Reconnector(private val clock: () -> Long, var succeed: Boolean = false) :
        ConnectionRecoveryManager.ReconnectCallback {
        /**
         * Virtual times at which each attempt started.
         */
        val attemptTimes = mutableListOf<Long>()
        /**
         * Attempt counts passed to onReconnectFailed, one entry per failed attempt.
         */
        val failures = mutableListOf<Int>()
        var exceeded = 0
        var recovered = 0
        override suspend fun attemptReconnect(nodeId: String?): Boolean {
            attemptTimes += clock()
            return succeed
        }
        override fun onReconnectSuccess(nodeId: String?) { recovered++ }
        override fun onReconnectFailed(nodeId: String?, attempts: Int) { failures += attempts }
        override fun onMaxRetriesExceeded(nodeId: String?) { exceeded++ }
    }

    @Test
    fun recoveryBacksOffOpensBreakerWhenRetriesRunOutThenReconnects() = runTest {
        // The manager launches its work in the test scope, so advanceUntilIdle runs every backoff.
        // The 60 s cooldown keeps the breaker open until it is reset.
        val manager = ConnectionRecoveryManager(this, maxRetries = 3, baseDelayMs = 100, circuitBreakerCooldownMs = 60_000)
        val link = Reconnector({ currentTime })

        manager.scheduleReconnect("peer", link)
        advanceUntilIdle()

        // Three attempts, each waiting base * 2^n plus up to 50% of base as jitter
        assertEquals(listOf(1, 2, 3), link.failures)
        val gaps = link.attemptTimes.zipWithNext { a, b -> b - a }
        // With base 100, the first wait is 100·2^0 plus at most 50, so 100..150; the waits between
        // attempts are then 200..250 and 400..450.
        assertTrue("first wait ${link.attemptTimes[0]}", link.attemptTimes[0] in 100L..150L)
        assertTrue("gaps $gaps", gaps[0] in 200L..250L && gaps[1] in 400L..450L)
        assertEquals(1, link.exceeded)
        assertEquals(CircuitState.OPEN, manager.getCircuitBreakerState("peer"))
        assertFalse(manager.isNodeHealthy("peer"))
        // The retry count is cleared once the breaker opens.
        assertEquals(0, manager.getRetryCount("peer"))

        // An open breaker refuses further attempts during its cooldown
        manager.scheduleReconnect("peer", link)
        advanceUntilIdle()
        // No new attempt was stamped.
        assertEquals(3, link.attemptTimes.size)

        // Once reset, a successful attempt closes it and marks the node healthy
        manager.resetCircuitBreaker("peer")
        link.succeed = true
        manager.scheduleReconnect("peer", link)
        advanceUntilIdle()
        assertEquals(1, link.recovered)
        assertEquals(CircuitState.CLOSED, manager.getCircuitBreakerState("peer"))
        assertTrue(manager.isNodeHealthy("peer"))
    }

    @Test
    fun recoveryBreakerGoesHalfOpenAfterCooldownAndCancelStopsPendingAttempt() = runTest {
        // A zero cooldown makes the breaker eligible for a trial as soon as it opens, and one
        // retry opens it after a single failure.
        val manager = ConnectionRecoveryManager(this, maxRetries = 1, baseDelayMs = 10, circuitBreakerCooldownMs = 0)
        val link = Reconnector({ currentTime })
        manager.scheduleReconnect("peer", link)
        advanceUntilIdle()
        assertEquals(1, link.exceeded)
        assertEquals(CircuitState.OPEN, manager.getCircuitBreakerState("peer"))

        // Cooldown over: the next schedule moves to HALF_OPEN and tries again
        link.succeed = true
        manager.scheduleReconnect("peer", link)
        // The state moves to HALF_OPEN at scheduling time, before the attempt runs.
        assertEquals(CircuitState.HALF_OPEN, manager.getCircuitBreakerState("peer"))
        advanceUntilIdle()
        assertEquals(CircuitState.CLOSED, manager.getCircuitBreakerState("peer"))

        // A cancelled reconnect never attempts
        val attempts = link.attemptTimes.size
        manager.scheduleReconnect("other", link)
        // The reconnect is cancelled before the scheduler reaches the backoff delay, so no attempt
        // is made.
        manager.cancelReconnect("other")
        advanceUntilIdle()
        assertEquals(attempts, link.attemptTimes.size)
    }

    @Test
    fun halfOpenBreakerLetsOneTrialThroughAndOpensAgainWhenItFails() = runTest {
        val manager = ConnectionRecoveryManager(this, maxRetries = 3, baseDelayMs = 10, circuitBreakerCooldownMs = 0)
        val link = Reconnector({ currentTime })
        manager.scheduleReconnect("peer", link)
        advanceUntilIdle()
        assertEquals(3, link.attemptTimes.size)

        manager.scheduleReconnect("peer", link)
        advanceUntilIdle()
        // Although maxRetries is 3, the half-open trial makes one attempt only, and its failure
        // reopens the breaker.
        assertEquals(4, link.attemptTimes.size)
        assertEquals(CircuitState.OPEN, manager.getCircuitBreakerState("peer"))
    }

    @Test
    fun healthMonitorReportsAFailingNodeUnhealthyOnceWhenItCrossesTheThreshold() = runTest {
        val manager = ConnectionRecoveryManager(this, baseDelayMs = 10, healthCheckIntervalMs = 1_000, unhealthyThreshold = 3)
        // A successful reconnect first leaves peer healthy, so the checks start from a healthy
        // node.
        manager.scheduleReconnect("peer", Reconnector({ currentTime }, succeed = true))
        advanceUntilIdle()
        val healthWhenTold = mutableListOf<Boolean>()
        manager.startHealthMonitor(object : ConnectionRecoveryManager.HealthMonitorCallback {
            override suspend fun checkNodeHealth(nodeId: String?) = false
            override fun onNodeBecameUnhealthy(nodeId: String?) { healthWhenTold += manager.isNodeHealthy(nodeId) }
            override fun onNodeRecovered(nodeId: String?) {}
        })

        // Three failed checks: told once, by the third, which marks the node unhealthy
        advanceTimeBy(3_500)
        manager.stopHealthMonitor()
        // The single entry is false, so the node is already marked unhealthy when the callback
        // runs, and the later failed check does not repeat the call.
        assertEquals(listOf(false), healthWhenTold)
    }

    @Test
    fun retryPolicyExhaustsItsAttemptsWithLinearBackoff() = runTest {
        val policy = SendRetryPolicy(this, maxRetries = 3, baseDelayMs = 500)
        val retries = mutableListOf<Int>()
        var calls = 0

        val result = policy.executeWithRetry<Unit>(
            operation = { calls++; throw IOException("radio down $calls") },
            onRetry = { attempt, _ -> retries += attempt }
        )

        assertTrue(result.isFailure)
        assertEquals("radio down 3", result.exceptionOrNull()?.message)
        // onRetry fires after each failed attempt, the last one included, with attempt numbers
        // from 1.
        assertEquals(listOf(1, 2, 3), retries)
        assertEquals(1_500L, currentTime) // 500 + 1000, no wait after the last attempt
    }

    @Test
    fun retryPolicyReturnsFirstSuccessAndPassesCancellationOn() = runTest {
        val policy = SendRetryPolicy(this, maxRetries = 3, baseDelayMs = 500)
        var calls = 0
        // The first call throws busy, one 500 ms wait follows, and the second call returns sent.
        val result = policy.executeWithRetry(operation = { if (++calls < 2) throw IOException("busy") else "sent" })
        assertEquals("sent", result.getOrNull())
        assertEquals(2, calls)
        assertEquals(500L, currentTime)

        try {
            // A CancellationException escapes executeWithRetry instead of being retried or
            // returned inside a failed Result.
            policy.executeWithRetry<Unit>(operation = { throw CancellationException("stopped") })
            fail("cancellation must not be retried")
        } catch (e: CancellationException) {
            assertEquals("stopped", e.message)
        }
    }
}
