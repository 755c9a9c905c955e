/*
 * Runs a power-saving schedule that switches a state between awake and sleeping on a coroutine,
 * and reports each transition as an event on a shared flow. The mode is set directly or picked
 * from a battery level, and a running loop is restarted whenever the mode changes. Each wake and
 * sleep length is recomputed every cycle from the stored durations and a packet rate fed in
 * through recordTraffic. Mode and state are plain fields written both by callers and by the loop
 * coroutine; only the traffic counters are locked. A separate map keeps the last wake time
 * reported by each neighbour (a CONTROL packet on the transport carrying the 8-byte time), and
 * shutdown cancels the scope, so no loop runs after it.
 */
package pro.fenmeto.meshed.scalability

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.transport.Transport

/**
 * Manages power-efficient operation through duty cycling.
 *
 * Duty cycling reduces power consumption by regularly sleeping the transport layer.
 * Key features:
 *
 * - Configurable wake/sleep periods
 * - Coordinated wake times with neighbors (rendezvous)
 * - Traffic-aware duty cycle adaptation
 * - Battery-level based profiles
 *
 * Example profiles:
 * - ALWAYS_ON: Continuous operation (plugged in)
 * - LOW_POWER: 50% duty cycle (moderate battery)
 * - ULTRA_LOW_POWER: 10% duty cycle (critical battery)
 *
 * @property transport The transport to control power for
 * @property deviceId Local device ID
 */
class DutyCycleManager(
    private val transport: Transport,
    private val deviceId: String?
) {

    /**
     * Duty cycle modes.
     */
    enum class DutyCycleMode(
        val wakeDurationMs: Long,
        val sleepDurationMs: Long,
        val dutyCyclePercent: Int
    ) {
        /**
         * Always on - no duty cycling (plugged in).
         */
        ALWAYS_ON(
            wakeDurationMs = Long.MAX_VALUE,
            sleepDurationMs = 0,
            dutyCyclePercent = 100
        ),

        /**
         * Low power - 50% duty cycle (moderate battery).
         * Wake for 500ms, sleep for 500ms.
         */
        LOW_POWER(
            wakeDurationMs = 500,
            sleepDurationMs = 500,
            dutyCyclePercent = 50
        ),

        /**
         * Ultra low power - 10% duty cycle (critical battery).
         * Wake for 500ms, sleep for 4500ms.
         */
        ULTRA_LOW_POWER(
            wakeDurationMs = 500,
            sleepDurationMs = 4500,
            dutyCyclePercent = 10
        );

        /**
         * Calculate sleep duration for a given wake duration to achieve target duty cycle.
         */
        fun calculateSleepDuration(wakeDuration: Long): Long {
            // This also prevents division by zero at 100 percent. The integer result reproduces
            // the table: for 50 percent, 500 * 50 / 50 = 500, and for 10 percent, 500 * 90 / 10 =
            // 4500.
            if (dutyCyclePercent >= 100) return 0
            return (wakeDuration * (100 - dutyCyclePercent) / dutyCyclePercent)
        }
    }

    /**
     * Current duty cycle state.
     */
    enum class State {
        /** Not running (stopped) */
        STOPPED,

        /** Active/awake period */
        AWAKE,

        /** Sleeping period */
        SLEEPING
    }

    /**
     * Wake reason for logging and analysis.
     */
    enum class WakeReason {
        /** Scheduled wake timer */
        SCHEDULED,

        /** Traffic detected (RX packet) */
        TRAFFIC,

        /** Battery level changed */
        BATTERY_CHANGE,

        /** Manual trigger */
        MANUAL
    }

    /**
     * Because the default is ALWAYS_ON, calling start() alone launches no loop until a different
     * mode is set.
     */
    private var currentMode = DutyCycleMode.ALWAYS_ON
    private var currentState = State.STOPPED
    /**
     * These are seeded from LOW_POWER and overwritten by setMode. The calculate methods read them
     * but never store back into them, so each cycle adjusts by one step from the stored value: a
     * stored 500 becomes at most 1000, never 2000 and then 4000. In ALWAYS_ON they hold
     * Long.MAX_VALUE and 0, and getStats reports those values as they are.
     */
    private var adaptiveWakeDuration = DutyCycleMode.LOW_POWER.wakeDurationMs
    private var adaptiveSleepDuration = DutyCycleMode.LOW_POWER.sleepDurationMs

    // Traffic detection (for adaptive duty cycling)
    private data class TrafficStats(
        var packetCount: Int = 0,
        var lastUpdateTime: Long = System.currentTimeMillis()
    )

    /**
     * This object is both the traffic counter and the lock that recordTraffic and getTrafficRate
     * share. Its window starts when the manager is constructed.
     */
    private val trafficStats = TrafficStats()

    // Neighbor wake schedule (for coordinated wakeup)
    private val neighborWakeSchedule = ConcurrentHashMap<String, Long>()

    init {
        transport.setPacketListener { packet ->
            if (packet.type == PacketType.CONTROL && packet.payload.size == Long.SIZE_BYTES) {
                registerNeighborWakeSchedule(packet.source, ByteBuffer.wrap(packet.payload).long)
            }
        }
    }

    // Coroutine scope
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Events
    sealed class DutyCycleEvent {
        data class Started(val mode: DutyCycleMode) : DutyCycleEvent()
        object Stopped : DutyCycleEvent()
        data class EnteredSleep(val durationMs: Long) : DutyCycleEvent()
        data class WokeUp(val reason: WakeReason) : DutyCycleEvent()
        data class ModeChanged(val oldMode: DutyCycleMode, val newMode: DutyCycleMode) : DutyCycleEvent()
        data class TrafficDetected(val packetCount: Int) : DutyCycleEvent()
    }

    /**
     * With replay 0, tryEmit never suspends; the 64 extra slots hold events for slow collectors.
     * Every emitter here ignores the Boolean it returns.
     */
    private val _eventFlow = MutableSharedFlow<DutyCycleEvent>(replay = 0, extraBufferCapacity = 64)
    val eventFlow: SharedFlow<DutyCycleEvent> = _eventFlow.asSharedFlow()

    /**
     * Only the loop started by startDutyCycleLoop is kept here; the coroutine launched by sleep()
     * is kept in sleepJob.
     */
    private var dutyCycleJob: Job? = null
    private var sleepJob: Job? = null

    companion object {
        /** Minimum wake duration */
        const val MIN_WAKE_DURATION_MS = 100L

        /** Maximum wake duration */
        const val MAX_WAKE_DURATION_MS = 5000L

        /** Minimum sleep duration */
        const val MIN_SLEEP_DURATION_MS = 100L

        /** Maximum sleep duration */
        const val MAX_SLEEP_DURATION_MS = 60000L

        /** Traffic detection window */
        const val TRAFFIC_WINDOW_MS = 10000L  // 10 seconds

        /** High traffic threshold (packets per second) */
        const val HIGH_TRAFFIC_THRESHOLD = 10

        /** Low traffic threshold */
        const val LOW_TRAFFIC_THRESHOLD = 1

        /** Battery level thresholds (percent) */
        const val LOW_BATTERY_THRESHOLD = 50
        /**
         * Both thresholds are compared with a strict greater-than in setModeForBatteryLevel.
         */
        const val CRITICAL_BATTERY_THRESHOLD = 20
    }

    /**
     * Gets the current duty cycle mode.
     */
    fun getMode(): DutyCycleMode = currentMode

    /**
     * Gets the current state (stopped, awake, sleeping).
     */
    fun getState(): State = currentState

    /**
     * Starts duty cycling with the current mode.
     */
    fun start() {
        // A repeated start() while awake or sleeping is ignored, so two loops are never launched
        // this way.
        if (currentState != State.STOPPED) return

        // State becomes AWAKE even in ALWAYS_ON, where no job exists and the state never changes
        // until stop().
        currentState = State.AWAKE
        _eventFlow.tryEmit(DutyCycleEvent.Started(currentMode))

        when (currentMode) {
            DutyCycleMode.ALWAYS_ON -> {
                // No duty cycling needed
            }
            else -> {
                startDutyCycleLoop()
            }
        }
    }

    /**
     * Stops duty cycling.
     */
    fun stop() {
        // The job is cancelled before the state is reset. The loop checks both its own
        // cancellation and STOPPED, so either one ends it.
        synchronized(this) {
            dutyCycleJob?.cancel()
            dutyCycleJob = null
            sleepJob?.cancel()
            sleepJob = null
            currentState = State.STOPPED
        }
        _eventFlow.tryEmit(DutyCycleEvent.Stopped)
    }

    /**
     * Shuts down the manager.
     */
    fun shutdown() {
        stop()
        // After this call, any later launch into the scope produces an already cancelled job, so
        // start() would set AWAKE without any loop running.
        scope.cancel()
    }

    /**
     * Sets the duty cycle mode.
     *
     * @param mode New duty cycle mode
     */
    fun setMode(mode: DutyCycleMode) {
        // Setting the current mode again does nothing: it emits no event and does not reset
        // adaptive durations.
        if (mode == currentMode) return

        val oldMode = currentMode
        currentMode = mode
        adaptiveWakeDuration = mode.wakeDurationMs
        adaptiveSleepDuration = mode.sleepDurationMs

        _eventFlow.tryEmit(DutyCycleEvent.ModeChanged(oldMode, mode))

        // Restart with new mode
        if (currentState != State.STOPPED) {
            // The restart emits Stopped and then Started, so observers see both events after a
            // ModeChanged.
            stop()
            start()
        }
    }

    /**
     * Sets the duty cycle mode that fits the current battery level.
     *
     * @param batteryPercent Battery level (0-100)
     */
    fun setModeForBatteryLevel(batteryPercent: Int) {
        // For example, 51 gives ALWAYS_ON, 50 gives LOW_POWER because it is not above 50, and 20
        // gives ULTRA_LOW_POWER. Values outside 0 to 100 fall into the extreme branches.
        val mode = when {
            batteryPercent > LOW_BATTERY_THRESHOLD -> DutyCycleMode.ALWAYS_ON
            batteryPercent > CRITICAL_BATTERY_THRESHOLD -> DutyCycleMode.LOW_POWER
            else -> DutyCycleMode.ULTRA_LOW_POWER
        }

        setMode(mode)
    }

    /**
     * Starts the main duty cycle loop.
     */
    private fun startDutyCycleLoop() {
        // The loop runs on Dispatchers.Default, so its writes to currentState can interleave with
        // writes from caller threads.
        dutyCycleJob = scope.launch {
            while (isActive && currentState != State.STOPPED) {
                // Wake period
                synchronized(this@DutyCycleManager) {
                    if (!isActive) return@launch
                    currentState = State.AWAKE
                }
                _eventFlow.tryEmit(DutyCycleEvent.WokeUp(WakeReason.SCHEDULED))

                // Adaptive wake duration based on traffic
                val wakeDuration = calculateAdaptiveWakeDuration()
                // delay is a cancellation point, so stop() or wakeUp() during the wake period ends
                // this coroutine here.
                delay(wakeDuration)

                // Sleep period
                if (currentMode != DutyCycleMode.ALWAYS_ON) {
                    // The loop never reaches this branch in ALWAYS_ON, because start() does not
                    // launch the loop for that mode.
                    synchronized(this@DutyCycleManager) {
                        if (!isActive) return@launch
                        currentState = State.SLEEPING
                    }
                    val sleepDuration = calculateAdaptiveSleepDuration()
                    _eventFlow.tryEmit(DutyCycleEvent.EnteredSleep(sleepDuration))

                    // Suspend transport
                    suspendTransport(sleepDuration)

                    // Cancelling during this delay exits the loop while the state is still
                    // SLEEPING. wakeUp() relies on that, and stop() overwrites the state
                    // afterwards; either way the transport is resumed.
                    try {
                        delay(sleepDuration)
                    } finally {
                        resumeTransport()
                    }
                }
            }
        }
    }

    /**
     * Calculates adaptive wake duration based on traffic.
     *
     * @return Wake duration in milliseconds
     */
    private fun calculateAdaptiveWakeDuration(): Long {
        // The rate is read separately for wake and for sleep, and a read may reset the window, so
        // the two can see different rates in the same cycle.
        val trafficRate = getTrafficRate()

        // With a stored 500 ms, a rate of 12 packets per second gives 1000, a rate of 0.5 gives
        // 250, and a rate of exactly 1 or 10 keeps 500.
        val newWakeDuration = when {
            // High traffic → stay awake longer
            trafficRate > HIGH_TRAFFIC_THRESHOLD ->
                minOf(adaptiveWakeDuration * 2, MAX_WAKE_DURATION_MS)

            // Low traffic → minimize wake time
            trafficRate < LOW_TRAFFIC_THRESHOLD ->
                maxOf(adaptiveWakeDuration / 2, MIN_WAKE_DURATION_MS)

            // Normal traffic → keep current
            else -> adaptiveWakeDuration
        }

        // The clamp bounds the normal-traffic branch too, which passes the stored value through
        // without the min or max.
        return newWakeDuration.coerceIn(MIN_WAKE_DURATION_MS, MAX_WAKE_DURATION_MS)
    }

    /**
     * Calculates adaptive sleep duration based on traffic.
     *
     * @return Sleep duration in milliseconds
     */
    private fun calculateAdaptiveSleepDuration(): Long {
        val trafficRate = getTrafficRate()

        // The sleep length moves opposite to the wake length. A stored 4500 becomes 9000 at low
        // traffic and 2250 at high traffic.
        val newSleepDuration = when {
            // High traffic → sleep less
            trafficRate > HIGH_TRAFFIC_THRESHOLD ->
                maxOf(adaptiveSleepDuration / 2, MIN_SLEEP_DURATION_MS)

            // Low traffic → sleep more
            trafficRate < LOW_TRAFFIC_THRESHOLD ->
                minOf(adaptiveSleepDuration * 2, MAX_SLEEP_DURATION_MS)

            // Normal traffic → keep current
            else -> adaptiveSleepDuration
        }

        // 60000 ms is the upper bound, so repeated low traffic can never push a cycle past one
        // minute of sleep.
        return newSleepDuration.coerceIn(MIN_SLEEP_DURATION_MS, MAX_SLEEP_DURATION_MS)
    }

    /**
     * Records traffic for adaptive duty cycling.
     *
     * @param packetCount Number of packets received
     */
    fun recordTraffic(packetCount: Int = 1) {
        // The same lock as getTrafficRate keeps an increment from being lost during a window
        // reset. The event carries this call's count, not the running total.
        synchronized(trafficStats) {
            trafficStats.packetCount += packetCount
            _eventFlow.tryEmit(DutyCycleEvent.TrafficDetected(packetCount))
        }
    }

    /**
     * Calculates current traffic rate (packets per second).
     *
     * @return Packets per second
     */
    private fun getTrafficRate(): Double {
        // The rate is averaged since the window start, and the window restarts only when a read
        // happens at least 10 seconds in, so it can cover longer than 10 seconds.
        synchronized(trafficStats) {
            val now = System.currentTimeMillis()
            val elapsed = now - trafficStats.lastUpdateTime

            // This avoids dividing by zero when the read falls in the same millisecond as
            // construction or the last reset.
            if (elapsed == 0L) return 0.0

            // For example, 25 packets over 2000 ms gives 12.5 packets per second, which is above
            // the high threshold.
            val rate = (trafficStats.packetCount * 1000.0) / elapsed

            // Reset if window exceeded
            if (elapsed >= TRAFFIC_WINDOW_MS) {
                // The rate just computed is still returned, so the reading that closes a window
                // reports that window's rate.
                trafficStats.packetCount = 0
                trafficStats.lastUpdateTime = now
            }

            return rate
        }
    }

    /**
     * Suspends the transport layer by stopping it.
     *
     * @param duration Expected sleep duration
     */
    private suspend fun suspendTransport(duration: Long) {
        transport.stop()
    }

    /**
     * Resumes the transport layer by starting it again.
     */
    private suspend fun resumeTransport() {
        transport.start()
    }

    /**
     * Registers neighbor's wake schedule for coordinated wakeup.
     * A null neighbor ID is ignored.
     *
     * @param neighborId Neighbor device ID
     * @param wakeTimeMs Absolute timestamp of next wake (Unix millis)
     */
    fun registerNeighborWakeSchedule(neighborId: String?, wakeTimeMs: Long) {
        if (neighborId == null) return
        // A later report for the same neighbour replaces the earlier one, and entries are never
        // removed.
        neighborWakeSchedule[neighborId] = wakeTimeMs
    }

    /**
     * Gets rendezvous time for communicating with a neighbor.
     *
     * @param neighborId Neighbor device ID
     * @return Next wake time if known, null otherwise
     */
    fun getRendezvousTime(neighborId: String?): Long? {
        // A null ID and an unknown ID both give null.
        if (neighborId == null) return null
        return neighborWakeSchedule[neighborId]
    }

    /**
     * Calculates next wake time based on current duty cycle.
     *
     * @return Absolute timestamp of next wake (Unix millis)
     */
    fun getNextWakeTime(): Long {
        val now = System.currentTimeMillis()

        return when (currentMode) {
            DutyCycleMode.ALWAYS_ON -> now // Always on

            else -> {
                when (currentState) {
                    State.AWAKE -> {
                        // Estimated as one sleep duration from now
                        now + adaptiveSleepDuration
                    }
                    State.SLEEPING -> {
                        // Currently sleeping, will wake after sleep duration
                        // This is an estimate since we don't track exact sleep start
                        now + adaptiveSleepDuration
                    }
                    // A stopped manager reports now as its next wake time, the same as ALWAYS_ON.
                    State.STOPPED -> now
                }
            }
        }
    }

    /**
     * Sends the next wake time to the neighbors, as a broadcast CONTROL packet on the transport.
     */
    suspend fun broadcastWakeSchedule() {
        val payload = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(getNextWakeTime()).array()
        transport.send(Packet(source = deviceId, destination = "broadcast", payload = payload, type = PacketType.CONTROL), null)
    }

    /**
     * Wakes up immediately (interrupt sleep period).
     */
    fun wakeUp() {
        // Only a sleeping state is interrupted. The new loop starts with its own wake, so a
        // scheduled WokeUp event follows this manual one. A sleep begun by sleep() is not in
        // dutyCycleJob, so it is not cancelled here.
        if (currentState == State.SLEEPING) {
            dutyCycleJob?.cancel()
            currentState = State.AWAKE
            _eventFlow.tryEmit(DutyCycleEvent.WokeUp(WakeReason.MANUAL))

            // Restart loop
            if (currentMode != DutyCycleMode.ALWAYS_ON) {
                // In ALWAYS_ON no loop is relaunched, and the state stays AWAKE.
                startDutyCycleLoop()
            }
        }
    }

    /**
     * Puts radio to sleep for specified duration.
     *
     * @param durationMs Sleep duration in milliseconds
     */
    fun sleep(durationMs: Long) {
        if (currentState == State.AWAKE) {
            // The state changes inside the coroutine, so getState() can still return AWAKE right
            // after this call returns.
            sleepJob = scope.launch {
                synchronized(this@DutyCycleManager) {
                    if (!isActive) return@launch
                    currentState = State.SLEEPING
                }
                _eventFlow.tryEmit(DutyCycleEvent.EnteredSleep(durationMs))
                suspendTransport(durationMs)
                try {
                    delay(durationMs)
                } finally {
                    resumeTransport()
                }
                synchronized(this@DutyCycleManager) {
                    if (!isActive) return@launch
                    currentState = State.AWAKE
                }
                _eventFlow.tryEmit(DutyCycleEvent.WokeUp(WakeReason.MANUAL))
            }
        }
    }

    /**
     * Gets current duty cycle statistics.
     *
     * @return Stats map
     */
    fun getStats(): Map<String, Any> {
        // Reading trafficRate here can reset the traffic window, so calling getStats also affects
        // later adaptive decisions.
        return mapOf(
            "mode" to currentMode.name,
            "state" to currentState.name,
            "dutyCyclePercent" to currentMode.dutyCyclePercent,
            "wakeDurationMs" to adaptiveWakeDuration,
            "sleepDurationMs" to adaptiveSleepDuration,
            "trafficRate" to getTrafficRate(),
            "neighborCount" to neighborWakeSchedule.size,
            "nextWakeTime" to getNextWakeTime()
        )
    }

    /**
     * Estimates energy savings compared to always-on.
     *
     * @return Estimated savings percentage
     */
    fun estimateEnergySavings(): Int {
        // These fixed figures are 100 minus each mode's duty percent and do not reflect the
        // adaptive durations actually used.
        return when (currentMode) {
            DutyCycleMode.ALWAYS_ON -> 0  // No savings
            DutyCycleMode.LOW_POWER -> 50  // ~50% power savings
            DutyCycleMode.ULTRA_LOW_POWER -> 90  // ~90% power savings
        }
    }
}
