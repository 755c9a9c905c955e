/*
 * Keeps a device's place in a four-level zone hierarchy (metro, district, block, device) and
 * answers next-hop queries from it. The local zone can be set directly, patched field by field, or
 * derived from coordinates. Every change goes through setZone, which also caches the zone and
 * emits a ZoneChanged event. Advertisements built by createZoneAdvertisement feed
 * processZoneAdvertisement on neighbours, which fills their device-zone cache and router table.
 * getNextHop compares a destination against localZone: within the same block it uses the
 * intra-zone table or direct delivery, otherwise it picks the router registered for the
 * destination's zone, else another router at the level where the two addresses first differ.
 */
package pro.fenmeto.meshed.scalability

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Zone-based addressing scheme.
 *
 * Hierarchical zones:
 * - Level 0: "metro-X"
 * - Level 1: "metro-X/district-Y"
 * - Level 2: "metro-X/district-Y/block-Z"
 * - Level 3: "metro-X/district-Y/block-Z/device-ID"
 *
 * Routing tables hold zone routes plus local routes instead of one entry per device.
 */
class ZoneAddressing(
    private val deviceId: String?
) {

    /**
     * Zone address representation.
     */
    data class ZoneAddress(
        val metro: String?,     // Macro zone (e.g., "metro-1")
        val district: String?,  // Zone (e.g., "district-5")
        val block: String?,     // Local zone (e.g., "block-23")
        val deviceId: String?   // Individual device
    ) {
        /**
         * Joins the four fields with slashes, and a null field is rendered as the text "null".
         * parse splits this form back into the same four fields as long as no field itself
         * contains a slash.
         */
        override fun toString(): String {
            return "$metro/$district/$block/$deviceId"
        }

        /**
         * Get hierarchical zone prefix for routing.
         */
        fun getZonePrefix(level: Int): String? {
            // Each prefix includes every coarser field, so two addresses share a level-L prefix
            // exactly when isSameZone holds at level L. Any other level, including a negative one,
            // falls back to the metro alone. For metro-1/district-5/block-23/dev-9 at level 2 this
            // yields metro-1/district-5/block-23.
            return when (level) {
                0 -> metro                          // Top-level: "metro-1"
                1 -> "$metro/$district"             // Mid-level: "metro-1/district-5"
                2 -> "$metro/$district/$block"      // Low-level: "metro-1/district-5/block-23"
                3 -> toString()                     // Full address
                else -> metro
            }
        }

        /**
         * Check if this address is in the same zone as another at given level.
         */
        fun isSameZone(other: ZoneAddress, level: Int): Boolean {
            return when (level) {
                0 -> metro == other.metro
                1 -> metro == other.metro && district == other.district
                2 -> metro == other.metro && district == other.district && block == other.block
                // Level 3 uses data-class equality, so the device IDs must match as well as all
                // three zone fields.
                3 -> this == other
                else -> false
            }
        }

        /**
         * Get parent zone prefix.
         */
        fun getParent(level: Int): String? {
            // Returns the prefix one level above the given one, so level 2 yields the same string
            // as getZonePrefix(1).
            return when (level) {
                0 -> null  // No parent at top level
                1 -> metro
                2 -> "$metro/$district"
                3 -> "$metro/$district/$block"
                else -> null
            }
        }

        companion object {
            /**
             * Parse zone address from string format.
             */
            fun parse(addressStr: String?): ZoneAddress? {
                if (addressStr == null) return null
                // Exactly four slash-separated parts are required, so "m/d/b" or a field
                // containing a slash gives null rather than a partial address.
                val parts = addressStr.split("/")
                return if (parts.size == 4) {
                    ZoneAddress(parts[0], parts[1], parts[2], parts[3])
                } else {
                    null
                }
            }
        }
    }

    /**
     * Zone router representing aggregated routing for a zone.
     */
    data class ZoneRouter(
        val routerId: String?,
        val level: Int,
        val zones: Set<String>,  // Zones this router serves
        val lastSeen: Long = System.currentTimeMillis()
    )

    /**
     * Zone discovery event.
     */
    sealed class ZoneEvent {
        data class ZoneChanged(val oldZone: ZoneAddress?, val newZone: ZoneAddress) : ZoneEvent()
        data class RouterDiscovered(val routerId: String?, val level: Int) : ZoneEvent()
        data class RouterLost(val routerId: String?) : ZoneEvent()
        data class DeviceMovedZone(val deviceId: String?, val newZone: ZoneAddress) : ZoneEvent()
    }

    // Local zone address
    var localZone: ZoneAddress? = null
        /**
         * Only setZone writes this, so every change of the local zone also passes through its
         * cache update.
         */
        private set

    // Routing tables
    private val zoneRouters = ConcurrentHashMap<String, ZoneRouter>()
    /**
     * Consulted by getNextHop only when the destination is in the local block.
     */
    private val intraZoneRoutes = ConcurrentHashMap<String, String>()  // deviceId -> nextHop
    /**
     * Keyed by zone string, so a zone served by several routers keeps only the one registered
     * last.
     */
    private val interZoneRoutes = ConcurrentHashMap<String, String>()  // zone -> routerId

    // Address resolution cache
    private val deviceZoneCache = ConcurrentHashMap<String, ZoneAddress>()

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Created with no replay, so a collector receives only events emitted after it subscribes. All
     * emissions use the non-suspending tryEmit, which the 64 extra slots let succeed while
     * collectors are slow.
     */
    private val _eventFlow = MutableSharedFlow<ZoneEvent>(extraBufferCapacity = 64)
    val eventFlow: SharedFlow<ZoneEvent> = _eventFlow.asSharedFlow()

    /**
     * Set local device zone.
     *
     * @param zone Local zone address
     */
    fun setZone(zone: ZoneAddress) {
        val oldZone = localZone
        localZone = zone
        // With a null deviceId, the early return leaves localZone updated but skips both the cache
        // write and the ZoneChanged event.
        deviceZoneCache[deviceId ?: return] = zone

        _eventFlow.tryEmit(ZoneEvent.ZoneChanged(oldZone, zone))
    }

    /**
     * Update local zone (when device moves).
     *
     * @param newMetro New metro zone (optional)
     * @param newDistrict New district zone (optional)
     * @param newBlock New block zone (optional)
     */
    fun updateZone(
        newMetro: String? = null,
        newDistrict: String? = null,
        newBlock: String? = null
    ) {
        // Does nothing until a zone has been set, because the copy needs a current address to keep
        // the unchanged fields and the device ID.
        val current = localZone ?: return

        // A null argument keeps the current value, so a field can be changed but never cleared.
        // updateZone(newBlock = "block-24") on metro-1/district-5/block-23 yields
        // metro-1/district-5/block-24.
        val updated = current.copy(
            metro = newMetro ?: current.metro,
            district = newDistrict ?: current.district,
            block = newBlock ?: current.block
        )

        setZone(updated)
    }

    /**
     * Get zone level.
     */
    fun getZoneLevel(): Int = 3

    /**
     * Register a zone router.
     *
     * @param routerId Router device ID
     * @param level Hierarchy level (0-3)
     * @param zones Zones this router serves
     */
    fun registerZoneRouter(routerId: String?, level: Int, zones: Set<String> = emptySet()) {
        if (routerId == null) return
        // lastSeen is stamped at construction, so registering the same router again refreshes it
        // and replaces its earlier level and zone set.
        val router = ZoneRouter(routerId, level, zones)
        zoneRouters[routerId] = router

        // A given zone set replaces this router's inter-zone routes; an empty one, as from an
        // advertisement, keeps them
        if (zones.isNotEmpty()) interZoneRoutes.entries.removeIf { it.value == routerId }
        zones.forEach { zone ->
            interZoneRoutes[zone] = routerId
        }

        _eventFlow.tryEmit(ZoneEvent.RouterDiscovered(routerId, level))
    }

    /**
     * Unregister a zone router.
     *
     * @param routerId Router device ID
     */
    fun unregisterZoneRouter(routerId: String?) {
        zoneRouters.remove(routerId)
        // Drops every inter-zone entry whose value is this router, undoing the routes that
        // registerZoneRouter added.
        interZoneRoutes.entries.removeIf { it.value == routerId }

        _eventFlow.tryEmit(ZoneEvent.RouterLost(routerId))
    }

    /**
     * Get zone router for a given level.
     *
     * @param level Hierarchy level (0-3)
     * @return Router device ID if found
     */
    fun getZoneRouter(level: Int): String? {
        // Iteration order of a ConcurrentHashMap is not defined, so with several routers at one
        // level any of them other than this device may be returned.
        return zoneRouters.values.firstOrNull { it.level == level && it.routerId != deviceId }?.routerId
    }

    /**
     * Check if this device is a zone router.
     */
    fun isZoneRouter(): Boolean {
        // True only after this device's own ID has been passed to registerZoneRouter, which also
        // sets the routerLevel it advertises.
        return deviceId != null && zoneRouters.containsKey(deviceId)
    }

    /**
     * Parse a zone address string.
     *
     * @param addressStr Address in "metro/district/block/device" form
     * @return Zone address, or null if the string is not a valid address
     */
    fun resolve(addressStr: String?): ZoneAddress? {
        return ZoneAddress.parse(addressStr)
    }

    /**
     * Get zone address for a device.
     *
     * @param deviceId Device ID
     * @return Zone address if known
     */
    fun getDeviceZoneAddress(deviceId: String?): ZoneAddress? {
        return deviceZoneCache[deviceId ?: return null]
    }

    /**
     * Cache device zone address.
     *
     * @param deviceId Device ID
     * @param zone Zone address
     */
    fun cacheDeviceZone(deviceId: String?, zone: ZoneAddress) {
        if (deviceId == null) return
        // put returns the previous value, so the write and the move check use a single map
        // operation.
        val oldZone = deviceZoneCache.put(deviceId, zone)

        // A first sighting has no old zone and raises no event; only a change to a different
        // address counts as a move.
        if (oldZone != null && oldZone != zone) {
            _eventFlow.tryEmit(ZoneEvent.DeviceMovedZone(deviceId, zone))
        }
    }

    /**
     * Get next hop for a zone destination.
     *
     * @param destination Destination zone address
     * @return Next hop device ID
     */
    fun getNextHop(destination: ZoneAddress): String? {
        val local = localZone ?: return null

        // If destination is local, no routing needed
        if (destination.deviceId == deviceId) {
            return null
        }

        // If same block, route directly
        if (local.isSameZone(destination, 2)) {
            // An explicit intra-zone route wins. Otherwise the destination is treated as directly
            // reachable and its own ID becomes the hop.
            return intraZoneRoutes[destination.deviceId] ?: destination.deviceId
        }

        // If different zone, route via zone routers
        return getInterZoneNextHop(destination)
    }

    /**
     * Get next hop for inter-zone routing.
     *
     * @param destination Destination zone address
     * @return Zone router device ID
     */
    private fun getInterZoneNextHop(destination: ZoneAddress): String? {
        val local = localZone ?: return null

        // Find common zone level
        val commonLevel = when {
            // The first differing field picks the level. For metro-1/district-5/block-23 to
            // metro-1/district-7/block-2 the district differs, so the router registered for zone
            // metro-1/district-7 is chosen, else a level-1 router, or null if none is registered.
            local.metro != destination.metro -> 0  // Route via metro router
            local.district != destination.district -> 1  // Route via district router
            local.block != destination.block -> 2  // Route via block router
            else -> 3  // Direct route (same block)
        }

        // Find the router of the destination's zone, else one at the appropriate level
        return interZoneRoutes[destination.getZonePrefix(commonLevel)] ?: getZoneRouter(commonLevel)
    }

    /**
     * Add intra-zone route.
     *
     * @param deviceId Destination device ID
     * @param nextHop Next hop device ID
     */
    fun addIntraZoneRoute(deviceId: String?, nextHop: String?) {
        // A null destination or next hop returns before the write, so neither is ever stored.
        intraZoneRoutes[deviceId ?: return] = nextHop ?: return
    }

    /**
     * Remove intra-zone route.
     *
     * @param deviceId Destination device ID
     */
    fun removeIntraZoneRoute(deviceId: String?) {
        intraZoneRoutes.remove(deviceId ?: return)
    }

    /**
     * Discover zone from neighbors.
     *
     * @param neighborZones List of neighbor zone addresses
     * @return Discovered local zone
     */
    fun discoverZone(neighborZones: List<ZoneAddress>): ZoneAddress? {
        if (neighborZones.isEmpty()) return null

        // Vote on most common block
        val blockVotes = neighborZones.groupingBy { it.getZonePrefix(2) }.eachCount()
        val winningBlock = blockVotes.maxByOrNull { it.value }?.key ?: return null

        val parts = winningBlock.split("/")
        // Rejects a winner whose field values contain a slash and would split into more than three
        // parts.
        if (parts.size != 3) return null

        // Returns the result with this device's ID but does not call setZone, so localZone stays
        // unchanged.
        return ZoneAddress(
            metro = parts[0],
            district = parts[1],
            block = parts[2],
            deviceId = deviceId
        )
    }

    /**
     * Auto-configure zone based on GPS coordinates.
     *
     * @param latitude Latitude
     * @param longitude Longitude
     */
    fun autoConfigureZone(latitude: Double, longitude: Double) {
        // Simple geohash-like zone calculation
        val metro = getMetroFromCoordinates(latitude, longitude)
        val district = getDistrictFromCoordinates(latitude, longitude)
        val block = getBlockFromCoordinates(latitude, longitude)

        val zone = ZoneAddress(metro, district, block, deviceId)
        // Goes through setZone, so the computed address is cached and announced like any manual
        // change.
        setZone(zone)
    }

    /**
     * Get metro zone from coordinates.
     */
    private fun getMetroFromCoordinates(lat: Double, lon: Double): String {
        // Simplified: divide world into metro zones
        val metroX = (lat / 10).toInt()
        // toInt truncates toward zero, so coordinates 55.75, 37.62 give metro-5-3. Values just
        // either side of zero, such as -0.5 and 0.5, both get index 0.
        val metroY = (lon / 10).toInt()
        return "metro-$metroX-$metroY"
    }

    /**
     * Get district zone from coordinates.
     */
    private fun getDistrictFromCoordinates(lat: Double, lon: Double): String {
        // One-degree cells, so the same coordinates give district-55-37.
        val districtX = (lat / 1).toInt()
        val districtY = (lon / 1).toInt()
        return "district-$districtX-$districtY"
    }

    /**
     * Get block zone from coordinates.
     */
    private fun getBlockFromCoordinates(lat: Double, lon: Double): String {
        // Tenth-degree cells, so 55.75 and 37.62 give block-557-376. 0.3 / 0.1 evaluates to
        // 2.9999999999999996, so latitude 0.3 lands in cell 2.
        val blockX = (lat / 0.1).toInt()
        val blockY = (lon / 0.1).toInt()
        return "block-$blockX-$blockY"
    }

    /**
     * Create zone advertisement for broadcasting.
     *
     * @return Zone advertisement
     */
    fun createZoneAdvertisement(): Map<String, Any> {
        // A missing zone or device ID yields an empty map. The ID check is an early return inside
        // mapOf. routerLevel is -1 for a non-router, which processZoneAdvertisement treats as
        // nothing to register.
        val zone = localZone ?: return emptyMap()

        return mapOf(
            "deviceId" to (deviceId ?: return emptyMap()),
            "zone" to zone.toString(),
            "isRouter" to isZoneRouter(),
            "routerLevel" to (zoneRouters[deviceId]?.level ?: -1),
            "timestamp" to System.currentTimeMillis()
        )
    }

    /**
     * Process zone advertisement from neighbor.
     *
     * @param advertisement Zone advertisement
     */
    fun processZoneAdvertisement(advertisement: Map<String, Any>) {
        // A missing or mistyped deviceId or zone field, or a zone string without four parts, drops
        // the whole advertisement silently.
        val neighborId = advertisement["deviceId"] as? String ?: return
        val zoneStr = advertisement["zone"] as? String ?: return
        val zone = ZoneAddress.parse(zoneStr) ?: return

        // Cache neighbor's zone
        cacheDeviceZone(neighborId, zone)

        // Register router if applicable
        val isRouter = advertisement["isRouter"] as? Boolean ?: false
        if (isRouter) {
            // Reads the level as Number rather than Int, so other numeric types are accepted. The
            // router is registered with no zones, so no inter-zone routes are added.
            val level = (advertisement["routerLevel"] as? Number)?.toInt() ?: -1
            if (level >= 0) {
                registerZoneRouter(neighborId, level)
            }
        }
    }

    /**
     * Get zone routing statistics.
     *
     * @return Statistics
     */
    fun getStats(): Map<String, Number> {
        // isZoneRouter is reported as 1 or 0 because the map's values must be Numbers.
        return mapOf(
            "zoneRouters" to zoneRouters.size,
            "intraZoneRoutes" to intraZoneRoutes.size,
            "interZoneRoutes" to interZoneRoutes.size,
            "cachedDeviceZones" to deviceZoneCache.size,
            "isZoneRouter" to (if (isZoneRouter()) 1 else 0)
        )
    }

    /**
     * Estimate routing table savings vs flat routing.
     *
     * @param totalDevices Total devices in network
     * @return Estimated table size reduction percentage
     */
    fun estimateRoutingTableSavings(totalDevices: Int): Double {
        // Worked case: 10,000 devices give 100 block routes plus 20 zone routes, 120 entries in
        // all, for a 98.8% reduction.
        val zone = localZone ?: return 0.0

        // Flat routing: routing table size = number of devices
        val flatSize = totalDevices

        // Hierarchical routing: only intra-block + few zone routes
        val devicesPerBlock = totalDevices / 100      // Local routes
        val devicesPerDistrict = totalDevices / 10    // Not locally routed
        val zoneRoutes = 10 + 10  // Inter-metro + inter-district

        val hierarchicalSize = devicesPerBlock + zoneRoutes

        // With totalDevices 0 the Double division yields -Infinity, which coerceIn clamps to 0.0.
        // Up to 20 devices give zero or a negative result, which also ends at 0.0.
        val reduction = ((flatSize - hierarchicalSize).toDouble() / flatSize) * 100

        return reduction.coerceIn(0.0, 100.0)
    }

    /**
     * Shutdown and cleanup.
     */
    fun shutdown() {
        // Cancels only the coroutine scope; the tables, localZone and the event flow are left as
        // they are.
        scope.cancel()
    }
}
