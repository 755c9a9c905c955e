/*
 * Routes mesh packets by asking per-neighbor Bloom filters which neighbor might reach a
 * destination, and falls back to flooding when none match. The route path goes through packet
 * deduplication, local delivery, TTL checking, then findNextHop, which tries the routing cache,
 * then direct neighbors, then the neighbor filters. updateNeighbor, addReachableNode and
 * receiveFilterUpdate fill the shared concurrent maps and the local filter. After start, two
 * coroutine loops periodically prune the dedup map and rebuild the local filter. The loops stop
 * with stop, and shutdown cancels the scope for good.
 */
package pro.fenmeto.meshed.scalability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.transport.Transport
import java.security.MessageDigest
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Router, который использует Bloom Filters для эффективного роутинга.
 * Каждый узел хранит Bloom Filter для каждого соседа, содержащий информацию
 * о достижимых через этого соседа узлах.
 */
class BloomFilterRouter(
    private val transport: Transport,
    private val deviceId: String?
) : Router {

    companion object {
        const val EXPECTED_ELEMENTS = 1000 // Ожидаемое количество узлов
        const val FALSE_POSITIVE_RATE = 0.01 // 1% ложных срабатываний
        /**
         * With n = 1000 and p = 0.01 the size is 9586 bits, so k = ceil(9586 / 1000 * ln 2) =
         * ceil(6.64) = 7 hash functions.
         */
        val HASH_FUNCTIONS = calculateOptimalHashFunctions(EXPECTED_ELEMENTS, FALSE_POSITIVE_RATE)
        val FILTER_SIZE_BITS = calculateOptimalFilterSize(EXPECTED_ELEMENTS, FALSE_POSITIVE_RATE)
        const val MAX_HOPS = 10
        const val SYNC_INTERVAL_MS = 30_000L // Синхронизация фильтров каждые 30 секунд
        const val REFRESH_INTERVAL_MS = 300_000L // Обновление фильтров каждые 5 минут
        const val ATTENUATION_FACTOR = 0.9 // Фактор затухания для дальних узлов
        
        /**
         * Standard Bloom sizing m = -n·ln p / (ln 2)², rounded up: 1000 · 4.605 / 0.4805 ≈
         * 9585.06, which gives 9586.
         */
        private fun calculateOptimalFilterSize(n: Int, p: Double): Int {
            return ceil(-n * ln(p) / 
                       ln(2.0).pow(2)).toInt()
        }
        
        /**
         * Uses k = m/n · ln 2, rounded up and kept at one or more so a filter always sets at least
         * one bit per element.
         */
        private fun calculateOptimalHashFunctions(n: Int, p: Double): Int {
            val m = calculateOptimalFilterSize(n, p)
            return max(1, ceil(m.toDouble() / n * ln(2.0)).toInt())
        }
    }
    
    // Bloom Filters для каждого соседа
    private val neighborFilters = ConcurrentHashMap<String, AttenuatedBloomFilter>()
    
    // Свой Bloom Filter
    private val localFilter = AttenuatedBloomFilter()
    
    // Информация о прямых соседях
    private val directNeighbors = ConcurrentHashMap<String, Long>() // deviceId -> lastSeen
    
    // Кэш роутинга для быстрого доступа: destination -> nextHop
    private val routingCache = ConcurrentHashMap<String, String>()
    
    // Дедупликация пакетов
    private val seenPackets = ConcurrentHashMap<String, Long>()
    
    /**
     * SupervisorJob keeps a failure in one background loop from cancelling the other loop.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var syncJob: Job? = null
    private var refreshJob: Job? = null
    
    /**
     * Stored but never invoked by the code shown here.
     */
    private var eventListener: RouterEventListener? = null
    
    /**
     * Attenuated Bloom Filter - Bloom Filter с затуханием по расстоянию
     */
    private class AttenuatedBloomFilter(
        val size: Int = FILTER_SIZE_BITS,
        val hashFunctions: Int = HASH_FUNCTIONS,
        var attenuation: Double = 1.0
    ) {
        /**
         * The bit count must match on sender and receiver, because fromBytes rebuilds with the
         * FILTER_SIZE_BITS constant.
         */
        private val bits = BitSet(size)
        
        /**
         * Sets all k bits unless the strength has faded below that of MAX_HOPS hops, so an added
         * element is always found again.
         */
        @Synchronized
        fun add(element: String?, strength: Double = 1.0) {
            for (i in 0 until hashFunctions) {
                val hash = hash(element, i)
                val index = (hash % size).toInt()
                
                // Применяем затухание
                if (strength >= ATTENUATION_FACTOR.pow(MAX_HOPS)) {
                    bits.set(index)
                }
            }
        }
        
        /**
         * Returns false as soon as one of the k bits is clear, so a false answer is definite while
         * a true answer may be a false positive.
         */
        @Synchronized
        fun mightContain(element: String?): Boolean {
            for (i in 0 until hashFunctions) {
                val hash = hash(element, i)
                val index = (hash % size).toInt()
                if (!bits.get(index)) {
                    return false
                }
            }
            return true
        }
        
        @Synchronized
        fun merge(other: AttenuatedBloomFilter) {
            bits.or(other.bits)
        }
        
        /**
         * Returns a new filter and leaves this one unchanged; every set bit is copied and
         * attenuation becomes factor times the current value.
         */
        @Synchronized
        fun attenuate(factor: Double = ATTENUATION_FACTOR): AttenuatedBloomFilter {
            val attenuated = AttenuatedBloomFilter(size, hashFunctions, attenuation * factor)
            // The bits are all kept; the decay lives in attenuation
            for (i in 0 until size) {
                if (bits.get(i)) {
                    attenuated.bits.set(i)
                }
            }
            return attenuated
        }
        
        @Synchronized
        fun getCardinality(): Int = bits.cardinality()
        
        @Synchronized
        fun clear() = bits.clear()
        
        @Synchronized
        fun toBytes(): ByteArray = bits.toByteArray()
        
        companion object {
            // Attenuation is left at its default of 1.0, because the byte form carries only the
            // bits.
            fun fromBytes(bytes: ByteArray, size: Int, hashFunctions: Int): AttenuatedBloomFilter {
                val filter = AttenuatedBloomFilter(size, hashFunctions)
                // BitSet.toByteArray/valueOf use little-endian order, so this round-trips toBytes
                // exactly; bits beyond size would still be set if the sender used a larger filter.
                filter.bits.or(BitSet.valueOf(bytes))
                return filter
            }
        }
        
        /**
         * A null element hashes to 0 for every seed, so it always maps to bit 0.
         */
        private fun hash(element: String?, seed: Int): Long {
            if (element == null) {
                return 0L
            }
            val md = MessageDigest.getInstance("SHA-256")
            // Seeding with the function index makes the k digests differ for the same element;
            // seeds above 127 would wrap when converted to a byte.
            md.update(seed.toByte())
            val digest = md.digest(element.toByteArray(Charsets.UTF_8))
            var result = 0L
            for (i in 0 until min(8, digest.size)) {
                // Packs the first 8 digest bytes big-endian into a Long before taking its absolute
                // value.
                result = (result shl 8) or (digest[i].toLong() and 0xFF)
            }
            return abs(result)
        }
    }
    
    override fun route(packet: Packet): RoutingDecision {
        // A neighbour's filter update (sent by sendFilterUpdate) is taken in, not routed
        if (packet.type == PacketType.CONTROL) {
            receiveFilterUpdate(packet.source, packet.payload)
            return RoutingDecision.Drop("Filter update")
        }
        // Дедупликация - проверяем, не видели ли мы этот пакет
        val packetHash = hashPacket(packet)
        // Deduplication runs before the delivery check, so a copy of a packet already seen (same id,
        // source, destination and payload) is dropped even when addressed to this node.
        if (seenPackets.containsKey(packetHash)) {
            return RoutingDecision.Drop("Duplicate packet")
        }
        // Stores the expiry time, not the arrival time; an entry keeps blocking repeats past its
        // expiry until cleanupSeenPackets removes it.
        seenPackets[packetHash] = System.currentTimeMillis() + 60000 // TTL 1 минута
        
        // Проверяем, мы ли - получатели
        if (packet.destination == deviceId) {
            return RoutingDecision.Deliver
        }
        
        // Проверяем TTL
        if (packet.ttl <= 0) {
            return RoutingDecision.Drop("TTL expired")
        }
        
        // Ищем маршрут
        val nextHop = findNextHop(packet.destination)
        
        // A null next hop in Forward means broadcast to all neighbors.
        return if (nextHop != null) {
            RoutingDecision.Forward(nextHop)
        } else {
            // Если маршрут не найден, используем broadcast (flooding)
            RoutingDecision.Forward(null) // null означает broadcast
        }
    }
    
    override fun updateNeighbor(nodeId: String?, metric: Int) {
        val safeNodeId = nodeId ?: return
        // Every reported neighbor, whatever its metric, is cached as its own next hop, so
        // findNextHop returns it at once from the cache.
        routingCache[safeNodeId] = safeNodeId
        localFilter.add(safeNodeId)
        if (metric == 1) {
            // Only metric 1 counts as a direct neighbor, and only direct neighbors get filter
            // syncs and report hops = 1 in the routing table.
            directNeighbors[safeNodeId] = System.currentTimeMillis()
        }
    }
    
    override fun removeNeighbor(nodeId: String?) {
        val safeNodeId = nodeId ?: return
        directNeighbors.remove(safeNodeId)
        neighborFilters.remove(safeNodeId)
        // Drops every cached route through this neighbor, including its own self-mapping; its bits
        // remain in localFilter until refreshFilters rebuilds it.
        routingCache.entries.removeIf { it.value == safeNodeId }
    }
    
    override fun getRoutingTable(): RoutingTable {
        // Hop counts are coarse: 1 for a direct neighbor and 2 for anything else. The timestamp is
        // the time of this call.
        val routes = routingCache.map { (dest, nextHop) ->
            RouteEntry(
                destination = dest,
                nextHop = nextHop,
                metric = if (directNeighbors.containsKey(dest)) 1 else 2,
                timestamp = System.currentTimeMillis()
            )
        }
        return RoutingTable(routes)
    }
    
    override fun clear() {
        routingCache.clear()
        directNeighbors.clear()
        neighborFilters.clear()
        localFilter.clear()
        seenPackets.clear()
    }
    
    override fun setEventListener(listener: RouterEventListener) {
        this.eventListener = listener
    }
    
    /**
     * Results found through the filters are cached, so they persist until removeNeighbor or clear,
     * even if a later filter update no longer contains the destination.
     */
    private fun findNextHop(destination: String?): String? {
        if (destination == null) {
            return null
        }
        
        // Сначала проверяем кэш
        routingCache[destination]?.let { return it }
        
        // Проверяем, не сосед ли это
        if (directNeighbors.containsKey(destination)) {
            return destination
        }
        
        // Ищем соседа, который может достичь destination
        val candidates = neighborFilters.filter { (_, filter) ->
            filter.mightContain(destination)
        }.keys.toList()
        
        if (candidates.isEmpty()) {
            return null
        }
        
        // Выбираем ближайшего (с минимальным затуханием)
        val nextHop = candidates.minByOrNull { neighbor ->
            neighborFilters[neighbor]?.attenuation ?: 1.0
        }
        
        // Кэшируем результат
        if (nextHop != null) {
            routingCache[destination] = nextHop
        }
        
        return nextHop
    }
    
    private suspend fun broadcast(packet: Packet) {
        // Each forwarded copy carries one less TTL, and route drops the packet once the TTL
        // reaches zero.
        val updatedPacket = packet.copy(ttl = packet.ttl - 1)
        directNeighbors.keys.forEach { neighbor ->
            try {
                transport.send(updatedPacket, neighbor)
            } catch (e: Exception) {
                // Игнорируем ошибки
            }
        }
    }
    
    /**
     * Добавить достижимый узел с указанием расстояния
     */
    fun addReachableNode(nodeId: String?, hopCount: Int = 1) {
        // Strength decays geometrically with distance: for 3 hops it is 0.9³ = 0.729, and a node
        // more than MAX_HOPS hops away is not added.
        val strength = ATTENUATION_FACTOR.pow(hopCount.toDouble())
        localFilter.add(nodeId, strength)
    }
    
    /**
     * Проверить достижимость узла
     */
    fun isNodeReachable(nodeId: String?): Boolean {
        // Checks the local filter first; a true answer from any filter may be a false positive.
        if (localFilter.mightContain(nodeId)) {
            return true
        }
        
        return neighborFilters.values.any { filter ->
            filter.mightContain(nodeId)
        }
    }
    
    /**
     * Запустить фоновые задачи
     */
    fun start() {
        startSyncJob()
        startRefreshJob()
    }
    
    /**
     * Остановить фоновые задачи
     */
    override fun stop() {
        // Cancels only the loop jobs and leaves the scope alive, so start can launch them again.
        syncJob?.cancel()
        refreshJob?.cancel()
    }
    
    /**
     * Полностью остановить и освободить ресурсы
     */
    fun shutdown() {
        stop()
        // After the scope is cancelled, later start calls launch nothing.
        scope.cancel()
    }
    
    private fun startSyncJob() {
        syncJob = scope.launch {
            while (isActive) {
                // Each delay comes before the work, so the first sync happens SYNC_INTERVAL_MS
                // after start rather than right away.
                delay(SYNC_INTERVAL_MS)
                synchronizeFilters()
            }
        }
    }
    
    private fun startRefreshJob() {
        refreshJob = scope.launch {
            while (isActive) {
                delay(REFRESH_INTERVAL_MS)
                refreshFilters()
            }
        }
    }
    
    /**
     * Синхронизировать фильтры со всеми соседями
     */
    suspend fun synchronizeFilters() {
        // The same snapshot is passed to every neighbor; failures for one neighbor are ignored so
        // the rest are still handled.
        val filterBytes = localFilter.toBytes()
        
        // Отправляем свой фильтр всем соседям
        directNeighbors.keys.forEach { neighbor ->
            try {
                sendFilterUpdate(neighbor, filterBytes)
            } catch (e: Exception) {
                // Игнорируем ошибки отправки
            }
        }
        
        // Очищаем старые записи о видимых пакетах
        cleanupSeenPackets()
    }
    
    /**
     * Обновить фильтры, удалив устаревшую информацию
     */
    private fun refreshFilters() {
        // Пересоздаем локальный фильтр
        localFilter.clear()
        
        // Добавляем прямых соседей
        directNeighbors.keys.forEach { neighbor ->
            localFilter.add(neighbor)
        }
        
        // Добавляем узлы из кэша маршрутов
        routingCache.keys.forEach { destination ->
            localFilter.add(destination)
        }
    }
    
    /**
     * Builds a freshly attenuated copy of localFilter, folds in what the other neighbors reach
     * (not what this neighbor itself advertised) and sends it to the neighbor as a CONTROL packet;
     * the filterBytes argument is not used.
     */
    private suspend fun sendFilterUpdate(neighbor: String, filterBytes: ByteArray) {
        val attenuatedFilter = localFilter.attenuate()
        neighborFilters.filterKeys { it != neighbor }.values.forEach { attenuatedFilter.merge(it) }
        val update = Packet(source = deviceId, destination = neighbor, payload = attenuatedFilter.toBytes(), type = PacketType.CONTROL)
        transport.send(update, neighbor)
    }
    
    /**
     * Обработать полученное обновление фильтра от соседа
     */
    fun receiveFilterUpdate(neighbor: String?, filterBytes: ByteArray) {
        val safeNeighbor = neighbor ?: return
        try {
            // The incoming filter replaces any earlier one for this neighbor; it holds all the
            // earlier one did, as a neighbor's filter only grows until its refresh.
            val filter = AttenuatedBloomFilter.fromBytes(
                filterBytes,
                FILTER_SIZE_BITS,
                HASH_FUNCTIONS
            )
            neighborFilters[safeNeighbor] = filter
        } catch (e: Exception) {
            // Игнорируем некорректные фильтры
        }
    }
    
    private fun hashPacket(packet: Packet): String {
        val md = MessageDigest.getInstance("SHA-256")
        // A null id, source or destination adds no bytes, so a null field and an empty string
        // produce the same hash.
        md.update(packet.id?.toByteArray() ?: ByteArray(0))
        md.update(packet.source?.toByteArray() ?: ByteArray(0))
        md.update(packet.destination?.toByteArray() ?: ByteArray(0))
        md.update(packet.payload)
        val digest = md.digest()
        // Keeps the first 16 hex characters, which are the first 8 digest bytes.
        return digest.joinToString("") { "%02x".format(it) }.take(16)
    }
    
    private fun cleanupSeenPackets() {
        val now = System.currentTimeMillis()
        // Entries hold expiry times, so anything whose expiry is already past is removed.
        seenPackets.entries.removeIf { it.value < now }
    }
    
    /**
     * Получить статистику фильтров
     */
    fun getStats(): Map<String, Number> {
        val totalFilterBits = neighborFilters.values.sumOf { it.getCardinality() }
        // Gives the average share of set bits across neighbor filters; for example, two filters
        // with 958 set bits each give 1916 / 19172 ≈ 0.0999.
        val avgFilterDensity = if (neighborFilters.isNotEmpty()) {
            totalFilterBits.toDouble() / (neighborFilters.size * FILTER_SIZE_BITS)
        } else {
            0.0
        }
        return mapOf(
            "directNeighbors" to directNeighbors.size,
            "neighborFilters" to neighborFilters.size,
            "routingCacheSize" to routingCache.size,
            "localFilterBits" to localFilter.getCardinality(),
            "avgFilterDensity" to avgFilterDensity,
            "seenPackets" to seenPackets.size,
            "filterSizeBits" to FILTER_SIZE_BITS,
            "hashFunctions" to HASH_FUNCTIONS,
            "expectedFalsePositiveRate" to FALSE_POSITIVE_RATE
        )
    }
    
    /**
     * Оценить вероятность ложного срабатывания
     */
    fun estimateFalsePositiveRate(): Double {
        val k = HASH_FUNCTIONS.toDouble()
        val m = FILTER_SIZE_BITS.toDouble()
        val x = localFilter.getCardinality().toDouble()
        val n = -m / k * ln(1 - x / m)
        
        // Computes (1 − e^(−k·n/m))^k with n estimated from the local filter's set-bit count.
        return (1 - Math.exp(-k * n / m)).pow(k)
    }
}
