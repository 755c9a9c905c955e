/*
 * Checks that MeshConfig construction throws IllegalArgumentException for a whitespace-only device
 * id, a null device id and maxHops of zero.
 */
package pro.fenmeto.meshed.config

import org.junit.Assert.assertThrows
import org.junit.Test

class MeshConfigValidationTest {

    @Test
    fun blankDeviceIdAndNoHopsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { MeshConfig(deviceId = " ") }
        assertThrows(IllegalArgumentException::class.java) { MeshConfig(deviceId = null) }
        assertThrows(IllegalArgumentException::class.java) { MeshConfig(deviceId = "node-a", maxHops = 0) }
    }
}
