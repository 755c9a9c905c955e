/*
 * Runs DutyCycleManager against RadioTransport, an in-memory radio that counts its start and stop
 * calls, so each test can check that sleep takes the radio down and waking brings it back. Events
 * subscribes to the manager's eventFlow as soon as it is built and buffers every event in order,
 * so next() reads them in the order the manager emitted them. Each test builds Events before any
 * mode change or start. Each test ends with shutdown() and cancels the collector job, because
 * runBlocking waits for every child launched in its scope.
 */
package pro.fenmeto.meshed.scalability

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.scalability.DutyCycleManager.DutyCycleEvent
import pro.fenmeto.meshed.scalability.DutyCycleManager.DutyCycleMode
import pro.fenmeto.meshed.scalability.DutyCycleManager.State
import pro.fenmeto.meshed.scalability.DutyCycleManager.WakeReason
import pro.fenmeto.meshed.transport.Transport

/** DutyCycleManager driving a transport the user hands in. */
class ScalabilityDutyCycleTest {

    /** The radio: records how often the manager stops (sleeps) and starts (wakes) it; sends reach [peer]. */
    private class RadioTransport : Transport {
        /**
         * Atomic, so counts written by the manager's cycle on whatever thread runs it are seen by
         * the test's polling loop.
         */
        val starts = AtomicInteger()
        val stops = AtomicInteger()
        /**
         * send hands the packet straight to the peer's listener on the caller's thread; with no
         * peer the packet is dropped.
         */
        var peer: RadioTransport? = null
        private var listener: (Packet) -> Unit = {}
        /**
         * Volatile because the manager changes it through start and stop while the test reads it.
         */
        @Volatile override var state = ConnectionState.CONNECTED
        override val transportType: String? = "radio"
        override val isInternetCapable = false
        /**
         * start and stop both count the call and flip state, so a test can check either the count
         * or the connection state.
         */
        override fun start() { starts.incrementAndGet(); state = ConnectionState.CONNECTED }
        override fun stop() { stops.incrementAndGet(); state = ConnectionState.DISCONNECTED }
        override fun send(packet: Packet, nodeId: String?) { peer?.listener?.invoke(packet) }
        override fun getDiscoveredNodes(): List<Node> = emptyList()
        override fun setPacketListener(listener: (Packet) -> Unit) { this.listener = listener }
        override fun setStateListener(listener: (ConnectionState) -> Unit) {}
    }

    /**
     * The unlimited channel means the collector never suspends on send, and none() sees only what
     * was already emitted.
     */
    private class Events(scope: CoroutineScope, manager: DutyCycleManager) {
        private val channel = Channel<DutyCycleEvent>(Channel.UNLIMITED)
        /**
         * UNDISPATCHED runs the collector at once on the calling thread until collect suspends. It
         * is subscribed before the constructor returns. With the default start, runBlocking's
         * single thread would not run it until the test body suspended.
         */
        val job: Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            manager.eventFlow.collect { channel.send(it) }
        }
        /**
         * Fails the test with a timeout after 5 s instead of hanging when an expected event never
         * comes.
         */
        suspend fun next(): DutyCycleEvent = withTimeout(5_000) { channel.receive() }
        /**
         * Returns a buffered event or null without waiting; null means nothing has been emitted
         * since the last read.
         */
        fun none() = channel.tryReceive().getOrNull()
    }

    /**
     * Polls every 10 ms for up to 5 s. It is used where the transport call and the matching event
     * can arrive in either order.
     */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(5_000) { while (!condition()) delay(10) }

    @Test
    fun batteryLevelSetsCycleThatSleepsAndWakesTheTransport() = runBlocking<Unit> {
        val radio = RadioTransport()
        val manager = DutyCycleManager(radio, "dev-a")
        val events = Events(this, manager)

        manager.setModeForBatteryLevel(35)
        // 35 is at most 50 but above 20, so the mode goes from ALWAYS_ON to LOW_POWER; the event
        // carries the old and new mode.
        assertEquals(DutyCycleEvent.ModeChanged(DutyCycleMode.ALWAYS_ON, DutyCycleMode.LOW_POWER), events.next())
        manager.start()
        assertEquals(DutyCycleEvent.Started(DutyCycleMode.LOW_POWER), events.next())
        // Starting emits Started and then an immediate scheduled wake, before any sleep.
        assertEquals(DutyCycleEvent.WokeUp(WakeReason.SCHEDULED), events.next())

        // No traffic: short wake (250 ms), long sleep (1000 ms); sleeping stops the transport.
        assertEquals(DutyCycleEvent.EnteredSleep(1000), events.next())
        // Polled rather than asserted at once, so the check holds whether the stop call lands
        // before or after EnteredSleep is read.
        waitFor { radio.stops.get() == 1 }
        assertEquals(State.SLEEPING, manager.getState())
        assertEquals(ConnectionState.DISCONNECTED, radio.state)

        // Waking starts it again.
        manager.wakeUp()
        // A manual wake during sleep is reported as MANUAL, not SCHEDULED.
        assertEquals(DutyCycleEvent.WokeUp(WakeReason.MANUAL), events.next())
        waitFor { radio.starts.get() == 1 }
        assertEquals(ConnectionState.CONNECTED, radio.state)
        // After the manual wake the cycle goes on with its next scheduled wake.
        assertEquals(DutyCycleEvent.WokeUp(WakeReason.SCHEDULED), events.next())

        // Critical battery restarts the cycle at 10 %.
        manager.setModeForBatteryLevel(15)
        // 15 is at most 20, so ULTRA_LOW_POWER. Changing mode while running emits Stopped and then
        // Started with the new mode.
        assertEquals(DutyCycleEvent.ModeChanged(DutyCycleMode.LOW_POWER, DutyCycleMode.ULTRA_LOW_POWER), events.next())
        assertEquals(DutyCycleEvent.Stopped, events.next())
        assertEquals(DutyCycleEvent.Started(DutyCycleMode.ULTRA_LOW_POWER), events.next())
        assertEquals(10, manager.getStats()["dutyCyclePercent"])
        // The savings estimate is 100 minus the duty-cycle percent: 100 − 10 = 90.
        assertEquals(90, manager.estimateEnergySavings())

        manager.shutdown()
        events.job.cancel()
    }

    @Test
    fun trafficKeepsTheTransportAwakeLonger() = runBlocking<Unit> {
        val radio = RadioTransport()
        val manager = DutyCycleManager(radio, "dev-a")
        val events = Events(this, manager)
        manager.setMode(DutyCycleMode.LOW_POWER)
        assertTrue(events.next() is DutyCycleEvent.ModeChanged)

        delay(5) // the rate is counted per millisecond since construction
        // Emits TrafficDetected with the byte count. The halved sleep below shows this rate counts
        // as high traffic.
        manager.recordTraffic(1000)
        assertEquals(DutyCycleEvent.TrafficDetected(1000), events.next())
        manager.start()
        assertEquals(DutyCycleEvent.Started(DutyCycleMode.LOW_POWER), events.next())
        assertEquals(DutyCycleEvent.WokeUp(WakeReason.SCHEDULED), events.next())
        // Taken right after the wake event, so the measured span below is a little shorter than
        // the real wake window.
        val awakeSince = System.currentTimeMillis()

        // High traffic: wake doubled to 1000 ms, sleep halved to 250 ms.
        assertEquals(DutyCycleEvent.EnteredSleep(250), events.next())
        // 900 rather than 1000 allows for the time between the wake starting and the test reading
        // its event.
        assertTrue(System.currentTimeMillis() - awakeSince >= 900)
        waitFor { radio.stops.get() == 1 }

        // Stopping during sleep hands the transport back running.
        manager.stop()
        // stop() during sleep starts the transport once, so the manager does not leave it stopped.
        waitFor { radio.starts.get() == 1 }
        assertEquals(State.STOPPED, manager.getState())
        manager.shutdown()
        events.job.cancel()
    }

    @Test
    fun wakeScheduleReachesTheNeighbourOverTheTransport() = runBlocking<Unit> {
        // The second radio is the peer, so what radioA sends reaches the manager built on it.
        val radioA = RadioTransport().apply { peer = RadioTransport() }
        val a = DutyCycleManager(radioA, "dev-a")
        val b = DutyCycleManager(radioA.peer!!, "dev-b")

        val before = System.currentTimeMillis()
        a.broadcastWakeSchedule()
        // Delivery is synchronous, so b has stored the time before broadcastWakeSchedule returns
        // and no waiting is needed.
        assertTrue(b.getRendezvousTime("dev-a")!! in before..System.currentTimeMillis())
    }

    @Test
    fun alwaysOnKeepsTransportUpUnlessSleptByHandAndRepeatsAreIgnored() = runBlocking<Unit> {
        val radio = RadioTransport()
        val manager = DutyCycleManager(radio, "dev-a")
        val events = Events(this, manager)

        // Thresholds: above 50 always on, above 20 low power, else ultra low power.
        manager.setModeForBatteryLevel(51)
        // 51 is above 50, so ALWAYS_ON, the mode already in force; neither call emits an event.
        manager.setMode(DutyCycleMode.ALWAYS_ON)
        assertNull(events.none()) // same mode: no event
        // 50 is not above 50, so LOW_POWER.
        manager.setModeForBatteryLevel(50)
        assertEquals(DutyCycleMode.LOW_POWER, manager.getMode())
        manager.setModeForBatteryLevel(20)
        assertEquals(DutyCycleMode.ULTRA_LOW_POWER, manager.getMode())
        manager.setModeForBatteryLevel(90)
        assertEquals(DutyCycleMode.ALWAYS_ON, manager.getMode())
        // Drains the three ModeChanged events from the last three mode changes, so the next read
        // is Started.
        repeat(3) { events.next() }

        manager.start()
        manager.start() // ignored while running
        // Only one Started comes; the second start() emitted nothing.
        assertEquals(DutyCycleEvent.Started(DutyCycleMode.ALWAYS_ON), events.next())
        manager.wakeUp() // not sleeping: nothing to interrupt
        assertEquals(State.AWAKE, manager.getState())
        assertEquals(0, radio.stops.get())
        // ALWAYS_ON never sleeps on its own, so it saves nothing.
        assertEquals(0, manager.estimateEnergySavings())

        // A hand-made sleep suspends and then resumes the transport.
        manager.sleep(100)
        // sleep(100) ends by itself after 100 ms and reports the wake as MANUAL. The transport is
        // stopped and started once.
        assertEquals(DutyCycleEvent.EnteredSleep(100), events.next())
        assertEquals(DutyCycleEvent.WokeUp(WakeReason.MANUAL), events.next())
        assertEquals(1, radio.stops.get())
        assertEquals(1, radio.starts.get())

        // Rendezvous table: unknown and null neighbours have none.
        manager.registerNeighborWakeSchedule("dev-b", 12345L)
        // A null device id is accepted without error and stores nothing that a null lookup could
        // find.
        manager.registerNeighborWakeSchedule(null, 1L)
        assertEquals(12345L, manager.getRendezvousTime("dev-b"))
        assertNull(manager.getRendezvousTime("dev-x"))
        assertNull(manager.getRendezvousTime(null))

        manager.shutdown()
        // shutdown() emits Stopped like stop().
        assertEquals(DutyCycleEvent.Stopped, events.next())
        events.job.cancel()
    }

    @Test
    fun stopDuringAHandMadeSleepLetsALaterStartRunTheCycle() = runBlocking<Unit> {
        val radio = RadioTransport()
        val manager = DutyCycleManager(radio, "dev-a")
        val events = Events(this, manager)
        manager.setMode(DutyCycleMode.LOW_POWER)
        manager.start()
        // ModeChanged from setMode was buffered before start, so it is read first.
        assertTrue(events.next() is DutyCycleEvent.ModeChanged)
        assertEquals(DutyCycleEvent.Started(DutyCycleMode.LOW_POWER), events.next())
        assertEquals(DutyCycleEvent.WokeUp(WakeReason.SCHEDULED), events.next())
        manager.sleep(100)
        assertEquals(DutyCycleEvent.EnteredSleep(100), events.next())

        // Stopped before the sleep ends: it stays stopped, and the next start runs the cycle.
        manager.stop()
        // Waits past the 100 ms sleep to show its end does not restart anything.
        delay(200)
        assertEquals(State.STOPPED, manager.getState())
        manager.start()
        // The Stopped emitted by stop() comes next, right before Started: the ended sleep added no
        // wake event between them.
        assertEquals(DutyCycleEvent.Stopped, events.next())
        assertEquals(DutyCycleEvent.Started(DutyCycleMode.LOW_POWER), events.next())
        manager.shutdown()
        events.job.cancel()
    }
}
