package pro.fenmeto.meshed.transport.common

import pro.fenmeto.meshed.config.BatteryMode
import pro.fenmeto.meshed.config.TransportType
import pro.fenmeto.meshed.core.TransportCapability

/**
 * Statistics about transport selection.
 */
data class SelectionStats(
    val batteryMode: BatteryMode,
    val explicitTransport: TransportType?,
    val localCapabilities: TransportCapability
)
