/*
 * Runs one BLE MTU request per device address and turns the asynchronous onMtuChanged report into
 * the result of a suspending call, with a retry ladder and a timeout. negotiateMtu creates the
 * per-address state, parks the coroutine's continuation, posts a timeout on the main-looper
 * handler and sends the first request at preferredMtu. Each report then goes through onMtuChanged to
 * handleSuccess or handleFailure, and failures step down through FALLBACK_MTUS until maxRetries is
 * reached. Success, final failure and timeout all race on one AtomicBoolean per address, so only
 * the first of them resumes the caller. reset and cleanup clear this shared state.
 */
package pro.fenmeto.meshed.transport.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import pro.fenmeto.meshed.utils.MeshLogger
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Manages BLE MTU (Maximum Transmission Unit) negotiation with retry logic and timeout handling.
 *
 * MTU negotiation is critical for efficient BLE communication:
 * - Higher MTU allows larger payloads per packet
 * - Reduces number of packets needed for large messages
 * - Default MTU is 23 bytes (20 byte payload after 3-byte GATT overhead)
 *
 * Features:
 * - Retry mechanism for failed negotiations with progressive fallback
 * - Timeout handling (default 5 seconds)
 * - Thread-safe concurrent connection handling
 * - Fallback to smaller MTU sizes on repeated failures
 * - onMtuChanged() callback coordination with Continuation pattern
 *
 * Architecture:
 * - Thread-safe: Uses ConcurrentHashMap for per-device state
 * - Main thread handler for timeout callbacks
 * - Continuation-based coroutine integration
 * - Lifecycle management with cleanup
 *
 * MTU Negotiation Flow:
 * 1. Request MTU starting from preferred size (e.g., 247)
 * 2. If success: resume with the negotiated MTU
 * 3. If failure: retry with smaller MTU (e.g., 185)
 * 4. After max retries, complete with an error carrying the default MTU (23)
 * 5. On timeout: complete with a timeout error
 *
 * @param preferredMtu Preferred MTU size (default: 247 bytes)
 * @param maxRetries Maximum number of retry attempts (default: 3)
 * @param timeout Timeout for MTU negotiation (default: 5 seconds)
 */
class MtuNegotiator(
    val preferredMtu: Int = PREFERRED_MTU,
    val maxRetries: Int = MAX_RETRIES,
    val timeout: Duration = NEGOTIATION_TIMEOUT
) {
    /**
     * The fallback list is indexed by the retry count, so index 0 (247) is never used for a retry;
     * the first attempt always uses the constructor's preferredMtu instead.
     */
    companion object {
        /**
         * Default MTU on Android (23 bytes).
         */
        const val DEFAULT_MTU = 23

        /**
         * Preferred MTU for negotiation (247 bytes).
         */
        const val PREFERRED_MTU = 247

        /**
         * Maximum MTU supported by Android BLE stack.
         */
        const val MAX_MTU = 517

        /**
         * GATT overhead per packet (3 bytes).
         */
        const val MTU_OVERHEAD = 3

        /**
         * Default maximum retry attempts for MTU negotiation.
         */
        const val MAX_RETRIES = 3

        /**
         * MTU negotiation timeout (5 seconds).
         */
        val NEGOTIATION_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)

        /**
         * Fallback MTU sizes for progressive retry.
         * Start with preferred (247), then try smaller sizes.
         */
        private val FALLBACK_MTUS = listOf(247, 185, 128, 23)
    }

    /**
     * Timeout runnables run on the main thread, so handleTimeout can run at the same time as a
     * GATT callback thread; the per-address AtomicBoolean settles that race.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Per-device negotiation state
    private val negotiationComplete = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Counts failed attempts, not requests, and is reset to zero whenever negotiateMtu starts for
     * the same address.
     */
    private val retryCount = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * A continuation is removed before it is resumed, so each suspended call is resumed at most
     * once.
     */
    private val pendingNegotiations = ConcurrentHashMap<String, Continuation<Result<Int>>>()

    // Store GATT references for retry
    private val gattInstances = ConcurrentHashMap<String, BluetoothGatt>()

    /**
     * Negotiates MTU with a BLE device.
     *
     * Requests MTU from BluetoothGatt and handles retry logic.
     * The MTU value will be updated once onMtuChanged() callback is received.
     *
     * @param gatt The BluetoothGatt connection
     * @param deviceAddress Device MAC address (for tracking)
     * @return Result containing negotiated MTU size, or a failure with [MtuException]
     */
    @SuppressLint("MissingPermission")
    suspend fun negotiateMtu(gatt: BluetoothGatt, deviceAddress: String): Result<Int> {
        // A new call replaces any earlier flag and counter for this address, so a finished
        // negotiation can be started again.
        negotiationComplete[deviceAddress] = AtomicBoolean(false)
        retryCount[deviceAddress] = AtomicInteger(0)

        // Store GATT reference for potential retries
        gattInstances[deviceAddress] = gatt

        // The timeout is posted before the request, so a negotiation that completes inside this
        // block (requestMtu refused until retries run out, or an immediate report) removes it.
        return suspendCoroutine { continuation ->
            // Store continuation for onMtuChanged() callback
            pendingNegotiations[deviceAddress] = continuation

            // Schedule timeout using Handler
            scheduleTimeout(deviceAddress)

            // Request MTU
            requestMtuWithRetry(gatt, deviceAddress, preferredMtu)
        }
    }

    /**
     * Called from BluetoothGattCallback.onMtuChanged() to report result.
     *
     * @param deviceAddress Device MAC address
     * @param mtu Negotiated MTU size
     * @param status GATT operation status
     */
    fun onMtuChanged(
        deviceAddress: String?,
        mtu: Int,
        status: Int
    ) {
        // Nothing is tracked under a null key, so a null address is dropped.
        if (deviceAddress == null) return

        // Any status other than GATT_SUCCESS, including a stack error code, counts as one failed
        // attempt toward maxRetries.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Successful negotiation
            handleSuccess(deviceAddress, mtu)
        } else {
            // Negotiation failed, check if we should retry
            handleFailure(deviceAddress, status)
        }
    }

    /**
     * Checks if MTU negotiation is complete.
     *
     * @param deviceAddress Device MAC address
     * @return true if negotiation is complete, false otherwise
     */
    fun isNegotiationComplete(deviceAddress: String?): Boolean {
        if (deviceAddress == null) return false
        // True once success, final failure or timeout has set the flag; false for an address that
        // was never started or has been reset.
        return negotiationComplete[deviceAddress]?.get() ?: false
    }

    /**
     * Resets negotiation state for retry or cleanup.
     *
     * @param deviceAddress Device MAC address
     */
    fun reset(deviceAddress: String?) {
        if (deviceAddress == null) return

        // Dropping the flag here also makes later onMtuChanged reports for this address return
        // early in handleSuccess and completeWithError.
        handler.removeCallbacksAndMessages(deviceAddress.intern())
        completeWithError(
            deviceAddress,
            MtuError.NegotiationFailed(preferredMtu, retryCount[deviceAddress]?.get() ?: 0)
        )
        negotiationComplete.remove(deviceAddress)
        retryCount.remove(deviceAddress)
        pendingNegotiations.remove(deviceAddress)
        gattInstances.remove(deviceAddress)
    }

    /**
     * Cleans up all resources.
     * Call when shutting down or service is no longer needed.
     */
    fun cleanup() {
        // A null token removes every pending callback and message on this handler, so no timeout
        // from any device fires after this.
        handler.removeCallbacksAndMessages(null)
        pendingNegotiations.keys.toList().forEach { address ->
            completeWithError(
                address,
                MtuError.NegotiationFailed(preferredMtu, retryCount[address]?.get() ?: 0)
            )
        }
        negotiationComplete.clear()
        retryCount.clear()
        pendingNegotiations.clear()
        gattInstances.clear()
    }

    /**
     * Requests MTU from BLE stack.
     *
     * @param gatt GATT instance
     * @param deviceAddress Device address
     * @param mtu Requested MTU size
     */
    @SuppressLint("MissingPermission")
    private fun requestMtuWithRetry(
        gatt: BluetoothGatt,
        deviceAddress: String?,
        mtu: Int
    ) {
        // The null check repeats the one in the public callers because this method also takes a
        // nullable address.
        if (deviceAddress == null) return

        MeshLogger.d("MtuNegotiator: Requesting MTU $mtu for $deviceAddress")

        // A false return means the request was not sent, so it goes straight to handleFailure with
        // status -1 and no callback is awaited for it.
        val success = gatt.requestMtu(mtu)
        if (!success) {
            MeshLogger.w("MtuNegotiator: Failed to request MTU for $deviceAddress")
            // This call can lead back here through handleFailure, so a stack that keeps refusing
            // requests runs through all retries at once.
            handleFailure(deviceAddress, -1)
        }
    }

    /**
     * Handles successful MTU negotiation.
     *
     * @param deviceAddress Device address
     * @param mtu Negotiated MTU size
     */
    private fun handleSuccess(deviceAddress: String?, mtu: Int) {
        // The null check mirrors the other private helpers, which all accept a nullable address.
        if (deviceAddress == null) return

        // An address with no flag (never started, or reset) ignores the success report.
        val completed = negotiationComplete[deviceAddress] ?: return

        // Only process if not already completed
        if (!completed.compareAndSet(false, true)) {
            // A report arriving after a timeout or final failure loses the compareAndSet and is
            // only logged.
            MeshLogger.d("MtuNegotiator: Already completed for $deviceAddress (late success ignored)")
            return
        }

        // Cancel timeout runnable; a retry after a failed report keeps it running
        handler.removeCallbacksAndMessages(deviceAddress.intern())

        // For example, an MTU of 247 leaves 247 - 3 = 244 payload bytes.
        MeshLogger.i("MtuNegotiator: MTU negotiated to $mtu for $deviceAddress (payload: ${mtu - MTU_OVERHEAD} bytes)")

        // Resume the coroutine with success result
        pendingNegotiations.remove(deviceAddress)?.resume(Result.success(mtu))
    }

    /**
     * Handles failed MTU negotiation with retry logic.
     *
     * @param deviceAddress Device address
     * @param status GATT error status
     */
    private fun handleFailure(deviceAddress: String?, status: Int) {
        // A null address has no retry counter or GATT reference, so nothing can be retried.
        if (deviceAddress == null) return

        // With no counter (after reset) this yields 0, which picks FALLBACK_MTUS[0] = 247, and
        // then the missing GATT leads to completeWithError, which returns early.
        // A report after success, final failure or timeout sends no further request.
        if (negotiationComplete[deviceAddress]?.get() == true) return
        val retries = retryCount[deviceAddress]?.incrementAndGet() ?: 0

        // With maxRetries = 3 the sequence is 247 (first request), then failure 1 gives 185 and
        // failure 2 gives 128, and failure 3 ends with MaxRetriesReached.
        if (retries < maxRetries) {
            // Retry with progressively smaller MTU
            val fallbackMtu = FALLBACK_MTUS.getOrElse(retries) { DEFAULT_MTU }

            // The log shows the failure count against the limit, e.g. "retry 2/3 with MTU 128".
            MeshLogger.w("MtuNegotiator: MTU negotiation failed (status=$status), retry $retries/$maxRetries with MTU $fallbackMtu")

            // The reference stored by negotiateMtu is reused, because onMtuChanged only receives
            // the address.
            val gatt = gattInstances[deviceAddress]
            if (gatt != null) {
                requestMtuWithRetry(gatt, deviceAddress, fallbackMtu)
            } else {
                // GATT instance lost, complete with failure
                completeWithError(
                    deviceAddress,
                    MtuError.NegotiationFailed(fallbackMtu, retries)
                )
            }
        } else {
            // Max retries reached, report default MTU
            MeshLogger.w("MtuNegotiator: MTU negotiation failed after $maxRetries retries, using default $DEFAULT_MTU")
            // The error carries DEFAULT_MTU (23) so the caller knows which MTU the link is left
            // at.
            completeWithError(
                deviceAddress,
                MtuError.MaxRetriesReached(DEFAULT_MTU)
            )
        }
    }

    /**
     * Schedules timeout for MTU negotiation.
     *
     * Uses WeakReference to prevent Handler from holding strong reference to MtuNegotiator,
     * which could cause memory leaks. If the MtuNegotiator is garbage collected,
     * this timeout callback will safely do nothing.
     *
     * @param deviceAddress Device address
     */
    private fun scheduleTimeout(deviceAddress: String?) {
        // Timeouts are keyed by the interned address, so a null address cannot be scheduled.
        if (deviceAddress == null) return

        // Use WeakReference to prevent memory leaks from Handler callbacks
        val weakSelf = WeakReference(this)

        // The interned address is the message token, and the delay is the whole-millisecond
        // timeout (5000 by default).
        handler.postDelayed(
            {
                // Retrieve strong reference only if object still exists
                val self = weakSelf.get()
                // Once the negotiator has been collected, its maps are gone too, so there is
                // nothing to complete.
                if (self == null) {
                    // MtuNegotiator already garbage collected, nothing to clean up
                    MeshLogger.d("MtuNegotiator: Instance already GC'd, ignoring timeout for $deviceAddress")
                    // A labeled return is needed here because a plain return is not allowed inside
                    // this lambda.
                    return@postDelayed
                }

                // We have a strong reference now, safe to access instance members
                // Check if still pending
                val completed = self.negotiationComplete[deviceAddress]?.get() ?: false
                // A timeout that fires after completion finds the flag set and is skipped, even if
                // removing the callback earlier did not take effect.
                if (!completed) {
                    MeshLogger.w("MtuNegotiator: MTU negotiation timeout for $deviceAddress")
                    self.handleTimeout(deviceAddress)
                }
            },
            deviceAddress.intern(),
            timeout.inWholeMilliseconds
        )
    }

    /**
     * Handles timeout for MTU negotiation.
     *
     * @param deviceAddress Device address
     */
    private fun handleTimeout(deviceAddress: String?) {
        // The null check mirrors the other private helpers; handleTimeout itself is only called
        // with the address captured when the timeout was posted.
        if (deviceAddress == null) return

        // Complete with timeout error
        completeWithError(
            deviceAddress,
            MtuError.Timeout(timeout.inWholeMilliseconds)
        )
    }

    /**
     * Completes negotiation with error.
     *
     * @param deviceAddress Device address
     * @param error The error that occurred
     */
    private fun completeWithError(deviceAddress: String, error: MtuError) {
        // An address with no flag (never started, or reset) has no waiting caller to fail.
        val completed = negotiationComplete[deviceAddress] ?: return

        // Only process if not already completed
        if (!completed.compareAndSet(false, true)) {
            // The same compareAndSet as in handleSuccess decides which outcome wins the race.
            MeshLogger.d("MtuNegotiator: Already completed for $deviceAddress (late error ignored)")
            // Leaving here keeps any continuation already removed and resumed from being resumed a
            // second time.
            return
        }
        handler.removeCallbacksAndMessages(deviceAddress.intern())

        // Resume the coroutine with failure result
        pendingNegotiations.remove(deviceAddress)?.resume(
            Result.failure(MtuException(error))
        )
    }

    /**
     * Calculates maximum payload size for a given MTU.
     *
     * @param mtu MTU size
     * @return Maximum payload size (MTU - 3 bytes overhead), at least 20
     */
    fun getMaxPayloadSize(mtu: Int): Int = (mtu - MTU_OVERHEAD).coerceAtLeast(20)
}
