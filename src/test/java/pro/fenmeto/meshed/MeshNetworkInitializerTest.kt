/*
 * Checks under Robolectric that MeshNetworkInitializer.init and shutdown work in either order with
 * MeshNetwork.create. After shutdown GlobalContext is empty, and a later init starts Koin again so
 * that create works once more.
 */
package pro.fenmeto.meshed

import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.fenmeto.meshed.config.MeshConfig

/** MeshNetworkInitializer as the app calls it, before MeshNetwork.create. */
@RunWith(RobolectricTestRunner::class)
class MeshNetworkInitializerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val config = MeshConfig(deviceId = "node-a", networkKey = ByteArray(16))

    @After
    fun tearDown() {
        // Stops any Koin still running so the next test starts with no global context.
        stopKoin()
    }

    @Test
    fun initThenCreateAndAfterShutdownInitStartsAgain() {
        MeshNetworkInitializer.init(app)
        MeshNetwork.create(app, config).close()

        MeshNetworkInitializer.shutdown()
        assertNull(GlobalContext.getOrNull())

        MeshNetworkInitializer.init(app)
        MeshNetwork.create(app, config).close()
    }

    @Test
    fun initAndShutdownTakeAKoinThatCreateStarted() {
        // Here create runs before init, so init meets a Koin that already exists, and the asserts
        // check that shutdown still clears it.
        MeshNetwork.create(app, config).close()
        MeshNetworkInitializer.init(app)

        MeshNetworkInitializer.shutdown()
        assertNull(GlobalContext.getOrNull())

        MeshNetworkInitializer.init(app)
        assertNotNull(GlobalContext.getOrNull())
    }
}
