/*
 * Keeps this device's place in a clustered mesh. It forms or joins a cluster, tracks members and
 * nearby clusters, elects a cluster head, and merges or splits clusters. State lives in StateFlows
 * (lifecycle state, cluster id, head flag, member set) and in concurrent maps. Each outgoing
 * message is a byte array from a create* builder, wrapped in a CONTROL Packet and emitted on
 * outgoingPackets. Incoming CONTROL packets enter through handleIncomingPacket, which dispatches
 * on the first payload byte to one handler per message type. start launches the hello and
 * maintenance loops; most state changes run in launched coroutines on Dispatchers.Default, so they
 * take effect after the triggering call returns.
 */
package pro.fenmeto.meshed.cluster

import java.nio.ByteBuffer
import java.util.UUID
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType

/**
 * Cluster manager for hierarchical mesh topology.
 */
class ClusterManager(
    private val deviceId: String?,
    private val config: ClusterConfig = ClusterConfig(),
    private val batteryLevelProvider: () -> Float = { 1f },
    private val neighborCountProvider: () -> Int = { 0 },
    private val uptimeProvider: () -> Long = System.currentTimeMillis().let { startedAt -> { System.currentTimeMillis() - startedAt } }
) {
    // SupervisorJob keeps one failing child coroutine from cancelling its siblings. The Default
    // dispatcher means launched blocks run on a thread pool, concurrently with whoever called in.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Lifecycle state. Most entry points return early unless it matches: formation and joining
    // start only from IDLE, voting needs ACTIVE, and merge accepts need MERGING.
    private val _state = MutableStateFlow(ClusterState.IDLE)
    val state: StateFlow<ClusterState> = _state.asStateFlow()

    // Null whenever this device is in no cluster. It is set on forming or on JOIN_ACCEPT, and
    // cleared by leaving, merging away, being split off or clear.
    private val _clusterId = MutableStateFlow<String?>(null)
    val clusterId: StateFlow<String?> = _clusterId.asStateFlow()

    private val _isClusterHead = MutableStateFlow(false)
    val isClusterHead: StateFlow<Boolean> = _isClusterHead.asStateFlow()

    // Snapshot of the memberInfoMap keys. updateMemberSet refreshes it asynchronously, so it can
    // briefly lag the map.
    private val _clusterMembers = MutableStateFlow<Set<String>>(emptySet())
    val clusterMembers: StateFlow<Set<String>> = _clusterMembers.asStateFlow()

    // Members of this device's cluster, keyed by member id, including this device once it has
    // formed or joined. Its size is the member count used for the split and merge thresholds and
    // in announcements.
    private val memberInfoMap = ConcurrentHashMap<String, ClusterMemberInfo>()
    // Clusters heard through CLUSTER_ANNOUNCE, keyed by cluster id. headId is where join and merge
    // requests are sent. Entries are dropped after 2 × memberTimeout without an announce or a
    // heartbeat from the recorded head.
    private val knownClusters = ConcurrentHashMap<String, ClusterInfo>()
    // Filled from GATEWAY_ANNOUNCE by adding the sender to each listed cluster's set. Entries go
    // only when their cluster expires or clear runs.
    private val gatewayNodes = ConcurrentHashMap<String, Set<String>>()  // clusterId -> gatewayIds
    // An entry lives from sending a join request until accept, reject or the join timeout.
    private val pendingJoinRequests = ConcurrentHashMap<String, Long>()  // clusterId -> timestamp

    // extraBufferCapacity 64 lets emit return without suspending while up to 64 packets wait for
    // slow collectors. With no collector at all, a SharedFlow without replay drops each emission.
    private val _outgoingPackets = MutableSharedFlow<Packet>(extraBufferCapacity = 64)
    val outgoingPackets: SharedFlow<Packet> = _outgoingPackets.asSharedFlow()

    // Callbacks
    var onClusterFormed: ((String) -> Unit)? = null
    // Gets the id from the JOIN_ACCEPT payload. Callbacks can run on a Default-dispatcher thread,
    // or on the caller's thread when handleMemberJoined or handleMemberLeft is called directly.
    var onClusterJoined: ((String) -> Unit)? = null
    var onClusterLeft: (() -> Unit)? = null
    var onBecameClusterHead: (() -> Unit)? = null
    var onMemberJoined: ((String) -> Unit)? = null
    var onMemberLeft: ((String) -> Unit)? = null
    var onElectionStarted: (() -> Unit)? = null
    var onElectionCompleted: ((String) -> Unit)? = null

    // Timers
    private var helloJob: Job? = null
    private var heartbeatJob: Job? = null
    private var maintenanceJob: Job? = null
    private var electionJob: Job? = null
    // Votes in the current election, keyed by voter id, including this device's own.
    // concludeElection picks the highest weight.
    private val electionVotes = ConcurrentHashMap<String, Double>()
    // Id of the running election, or null between elections. It is set by startElection or adopted
    // from an ELECTION_START packet.
    private var electionId: String? = null

    /**
     * Starts the cluster manager.
     */
    fun start() {
        // The first hello goes out at once. The maintenance sweep begins in parallel.
        startHelloMessages()
        startMaintenance()
    }

    /**
     * Stops the cluster manager.
     */
    fun stop() {
        helloJob?.cancel()
        heartbeatJob?.cancel()
        maintenanceJob?.cancel()
        electionJob?.cancel()
        // Cancelling the scope also cancels every coroutine launched in it. A cancelled scope
        // starts no new coroutines, so the manager cannot be restarted after this.
        scope.cancel()
    }

    /**
     * Initiates cluster formation: after the formation delay, joins a cluster heard of meanwhile,
     * or forms one.
     */
    fun initiateClusterFormation() {
        // A call made while FORMING, JOINING or ACTIVE is ignored.
        if (_state.value != ClusterState.IDLE) return

        scope.launch {
            _state.emit(ClusterState.FORMING)
            // During formationDelay, CLUSTER_ANNOUNCE packets fill knownClusters. A device that
            // hears an existing cluster therefore joins it instead of creating a rival.
            delay(config.formationDelay)

            // firstOrNull over ConcurrentHashMap keys takes whichever known cluster iterates
            // first, not a chosen one.
            val heardOf = knownClusters.keys.firstOrNull()
            if (_state.value == ClusterState.FORMING && heardOf != null) {
                // State goes back to IDLE first, because joinCluster does nothing unless the state
                // is IDLE.
                _state.emit(ClusterState.IDLE)
                joinCluster(heardOf)
            } else if (_state.value == ClusterState.FORMING) {
                // Become cluster head
                val newClusterId = "cluster-${UUID.randomUUID().toString().take(8)}"
                _clusterId.emit(newClusterId)
                _isClusterHead.emit(true)
                _state.emit(ClusterState.ACTIVE)

                // Add self to members
                val id = deviceId ?: return@launch
                val selfInfo = ClusterMemberInfo(
                    memberId = id,
                    weight = calculateWeight(),
                    joinedAt = System.currentTimeMillis(),
                    lastSeen = System.currentTimeMillis()
                )
                memberInfoMap[id] = selfInfo
                updateMemberSet()

                // Announce cluster
                announceCluster()

                // Start heartbeat
                startHeartbeat()

                // The callbacks fire only after the announce and heartbeat are under way.
                onClusterFormed?.invoke(newClusterId)
                onBecameClusterHead?.invoke()
            }
        }
    }

    /**
     * Joins an existing cluster.
     */
    fun joinCluster(targetClusterId: String?) {
        // Only an unclustered, idle device can start a join.
        if (_state.value != ClusterState.IDLE) return

        scope.launch {
            _state.emit(ClusterState.JOINING)

            val cluster = knownClusters[targetClusterId]
            if (cluster == null) {
                _state.emit(ClusterState.IDLE)
                return@launch
            }
            if (targetClusterId == null) return@launch

            // Send join request
            val joinRequest = createJoinRequestMessage(targetClusterId)
            // The request goes to the head recorded from that cluster's announce. The reply
            // arrives as JOIN_ACCEPT or JOIN_REJECT.
            sendPacket(joinRequest, cluster.headId)

            pendingJoinRequests[targetClusterId] = System.currentTimeMillis()

            // Wait for response
            delay(config.electionTimeout)

            // Still JOINING with no cluster id after electionTimeout means no accept arrived, so
            // the join is abandoned. A reject has already moved the state to IDLE before this
            // point.
            if (_state.value == ClusterState.JOINING && _clusterId.value == null) {
                _state.emit(ClusterState.IDLE)
                pendingJoinRequests.remove(targetClusterId)
            }
        }
    }

    /**
     * Leaves the current cluster.
     */
    fun leaveCluster() {
        // Does nothing when not in a cluster.
        val currentClusterId = _clusterId.value ?: return

        scope.launch {
            // A head with other members first runs an election so they get a new head. The wait of
            // electionTimeout + 1000 ms gives the election timer time to conclude before the leave
            // notice goes out.
            if (_isClusterHead.value && memberInfoMap.size > 1) {
                // Need to elect new head
                startElection()
                delay(config.electionTimeout + 1000)
            }

            // Notify others
            val leaveNotify = createLeaveNotifyMessage()
            // A device that has this one recorded as its cluster's head starts an election on
            // LEAVE_NOTIFY, unless runElectionResult has already moved headId to the winner.
            sendBroadcast(leaveNotify)

            // Clear state
            _clusterId.emit(null)
            _isClusterHead.emit(false)
            _state.emit(ClusterState.IDLE)
            // Only the membership records are dropped. knownClusters stays, so a later formation
            // or join can use it.
            memberInfoMap.clear()
            updateMemberSet()

            // The heartbeat stops only after the flows have been reset.
            heartbeatJob?.cancel()
            onClusterLeft?.invoke()
        }
    }

    /**
     * Participates in cluster head election.
     */
    fun participateInElection() {
        // Only ACTIVE devices vote. The state switch is synchronous, so a second call before the
        // coroutine runs is ignored.
        if (_state.value != ClusterState.ACTIVE) return
        // In ELECTION before the next packet is handled, so a vote that follows at once counts
        _state.value = ClusterState.ELECTION

        scope.launch {
            onElectionStarted?.invoke()

            val weight = calculateWeight()
            // Without a deviceId, no vote is sent or recorded.
            val id = deviceId ?: return@launch

            // Send vote
            val votePacket = createElectionVoteMessage(electionId ?: "", weight)
            sendBroadcast(votePacket)

            // Record our own vote
            electionVotes[id] = weight
        }
    }

    /**
     * Calculates election weight for this device.
     */
    fun calculateWeight(): Double {
        // Weighted sum: battery 30 %, neighbours 30 % (full at 10 or more), uptime 40 % (full at
        // one hour). The result stays in 0..1 while the battery level is in 0..1. Example: battery
        // 0.5, 4 neighbours, 30 minutes up gives 0.15 + 0.12 + 0.2 = 0.47.
        val batteryFactor = batteryLevelProvider() * 0.3
        val connectivityFactor = minOf(neighborCountProvider() / 10.0, 1.0) * 0.3
        val stabilityFactor = minOf(uptimeProvider() / (1000.0 * 60 * 60), 1.0) * 0.4

        return batteryFactor + connectivityFactor + stabilityFactor
    }

    /**
     * Announces availability as cluster head.
     */
    fun announceAsClusterHead() {
        // Non-heads do not announce.
        if (!_isClusterHead.value) return

        scope.launch {
            announceCluster()
        }
    }

    /**
     * Gets gateway nodes among the cluster members.
     */
    fun getGatewayNodes(): List<String> {
        // isGateway is set by handleGatewayAnnounce for members that listed at least one other
        // cluster.
        return memberInfoMap.values
            .filter { it.isGateway }
            .mapNotNull { it.memberId }
    }

    /**
     * Finds a gateway node that routes to a cluster.
     */
    fun routeToCluster(targetClusterId: String?, packet: Packet): String? {
        // Returns the first gateway in set order. It returns null when no gateway has advertised
        // the cluster or the cluster has expired.
        val gateways = gatewayNodes[targetClusterId]
        return gateways?.firstOrNull()
    }

    /**
     * Handles member leaving.
     */
    fun handleMemberLeft(memberId: String?) {
        if (memberId == null) return
        // Removing an id that is not present still refreshes the member set and fires
        // onMemberLeft.
        memberInfoMap.remove(memberId)
        updateMemberSet()
        onMemberLeft?.invoke(memberId)

        // Check if cluster needs merge
        if (_isClusterHead.value && memberInfoMap.size < config.minClusterSize) {
            considerMerge()
        }
    }

    /**
     * Handles member joining.
     */
    fun handleMemberJoined(memberId: String?, weight: Double) {
        if (memberId == null) return
        // A member that joins again replaces its old entry, which resets joinedAt and clears any
        // gateway data.
        val memberInfo = ClusterMemberInfo(
            memberId = memberId,
            weight = weight,
            joinedAt = System.currentTimeMillis(),
            lastSeen = System.currentTimeMillis()
        )
        memberInfoMap[memberId] = memberInfo
        updateMemberSet()
        onMemberJoined?.invoke(memberId)

        // Check if cluster needs split
        if (_isClusterHead.value && memberInfoMap.size > config.maxClusterSize) {
            considerSplit()
        }
    }

    /**
     * Merges with another cluster.
     */
    fun mergeWithCluster(otherClusterId: String?) {
        // For an unknown cluster the call returns and the state is left unchanged.
        val info = knownClusters[otherClusterId] ?: return
        val otherCluster = info

        scope.launch {
            // handleMergeAccept acts only while the state is MERGING.
            _state.emit(ClusterState.MERGING)

            // Send merge request
            val mergeRequest = createMergeRequestMessage(otherClusterId)
            // Addressed to the other cluster's head, which replies with MERGE_ACCEPT.
            sendPacket(mergeRequest, otherCluster.headId)
        }
    }

    /**
     * Splits the cluster into two.
     */
    fun splitCluster() {
        // Only heads split.
        if (!_isClusterHead.value) return

        scope.launch {
            // This device is excluded, so the head always stays in the half that remains.
            val members = memberInfoMap.keys.filter { it != deviceId }
            val midpoint = members.size / 2
            // The later half leaves. With 5 other members, midpoint = 2, so positions 2..4 (three
            // members) split off and the head keeps two. Which members go depends on map key
            // order.
            val newClusterMembers = members.drop(midpoint)

            // Notify the split
            val splitNotify = createSplitNotifyMessage(newClusterMembers)
            // Broadcast to all. Each receiver checks whether its own id is listed and, if so,
            // starts forming a new cluster.
            sendBroadcast(splitNotify)

            // Remove the split members
            for (memberId in newClusterMembers) {
                // The split members are removed locally at once, without waiting for them to act.
                memberInfoMap.remove(memberId)
            }
            updateMemberSet()
        }
    }

    /**
     * Handles incoming cluster message.
     */
    fun handleIncomingPacket(packet: Packet) {
        // Non-CONTROL packets and empty payloads are ignored. Every builder below puts its
        // ClusterMessageType byte first.
        if (packet.type != PacketType.CONTROL) return
        if (packet.payload.isEmpty()) return

        // Unknown type bytes are dropped.
        val type = ClusterMessageType.fromByte(packet.payload[0]) ?: return

        when (type) {
            ClusterMessageType.HELLO -> handleHello(packet)
            ClusterMessageType.CLUSTER_ANNOUNCE -> handleClusterAnnounce(packet)
            ClusterMessageType.JOIN_REQUEST -> handleJoinRequest(packet)
            ClusterMessageType.JOIN_ACCEPT -> handleJoinAccept(packet)
            ClusterMessageType.JOIN_REJECT -> handleJoinReject(packet)
            ClusterMessageType.LEAVE_NOTIFY -> handleLeaveNotify(packet)
            ClusterMessageType.ELECTION_START -> handleElectionStart(packet)
            ClusterMessageType.ELECTION_VOTE -> handleElectionVote(packet)
            ClusterMessageType.ELECTION_RESULT -> handleElectionResult(packet)
            ClusterMessageType.HEARTBEAT -> handleHeartbeat(packet)
            ClusterMessageType.MERGE_REQUEST -> handleMergeRequest(packet)
            ClusterMessageType.MERGE_ACCEPT -> handleMergeAccept(packet)
            ClusterMessageType.SPLIT_NOTIFY -> handleSplitNotify(packet)
            ClusterMessageType.GATEWAY_ANNOUNCE -> handleGatewayAnnounce(packet)
        }
    }

    /**
     * Gets known clusters.
     */
    fun getKnownClusters(): List<ClusterInfo> = knownClusters.values.toList()

    /**
     * Gets member info.
     */
    fun getMemberInfo(memberId: String?): ClusterMemberInfo? = memberInfoMap[memberId]

    /**
     * Gets member count.
     */
    fun getMemberCount(): Int = memberInfoMap.size

    /**
     * Clears all cluster data.
     */
    fun clear() {
        // Unlike stop, this leaves the scope alive, so start can be called again afterwards.
        helloJob?.cancel()
        heartbeatJob?.cancel()
        maintenanceJob?.cancel()
        electionJob?.cancel()

        // The flow resets run asynchronously, while the maps below are cleared at once on the
        // calling thread.
        scope.launch {
            _clusterId.emit(null)
            _isClusterHead.emit(false)
            _state.emit(ClusterState.IDLE)
            _clusterMembers.emit(emptySet())
        }

        memberInfoMap.clear()
        knownClusters.clear()
        gatewayNodes.clear()
        pendingJoinRequests.clear()
        electionVotes.clear()
        electionId = null
    }

    // Private implementation

    private fun startHelloMessages() {
        // Sends immediately, then every helloInterval until the job or the scope is cancelled.
        helloJob = scope.launch {
            while (isActive) {
                sendHello()
                delay(config.helloInterval)
            }
        }
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        // Any earlier loop is cancelled first, so repeated calls (forming, then winning elections)
        // keep exactly one loop.
        heartbeatJob = scope.launch {
            while (isActive) {
                // After losing the head role the loop keeps ticking but sends nothing.
                if (_isClusterHead.value) {
                    sendHeartbeat()
                }
                delay(config.heartbeatInterval)
            }
        }
    }

    private fun startMaintenance() {
        maintenanceJob = scope.launch {
            while (isActive) {
                // Clean up expired members
                cleanupExpiredMembers()

                // Clean up old clusters
                cleanupExpiredClusters()

                // With a sweep every memberTimeout / 2, a silent member is dropped between
                // memberTimeout and 1.5 × memberTimeout after it was last seen.
                delay(config.memberTimeout / 2)
            }
        }
    }

    private fun startElection() {
        // Only one election runs at a time.
        if (_state.value == ClusterState.ELECTION) return

        scope.launch {
            // A new id and an empty tally are set before the broadcast, so votes from an earlier
            // round do not carry over.
            electionId = UUID.randomUUID().toString()
            electionVotes.clear()
            _state.emit(ClusterState.ELECTION)
            onElectionStarted?.invoke()

            // Broadcast election start
            val startPacket = createElectionStartMessage(electionId!!)
            sendBroadcast(startPacket)

            participateInElection()

            // Wait for votes
            electionJob = launch {
                awaitElectionTimeout()
            }
        }
    }

    private suspend fun concludeElection() {
        // The highest weight wins, and on equal weights the winner depends on map iteration order.
        // With no votes at all, no result is sent but the state still returns to ACTIVE.
        val winner = electionVotes.entries.maxByOrNull { it.value }

        if (winner != null) {
            val resultPacket = createElectionResultMessage(electionId ?: "", winner.key)
            // The result is broadcast before it is applied locally. Receivers apply it through
            // handleElectionResult.
            sendBroadcast(resultPacket)

            if (winner.key == deviceId) {
                _isClusterHead.emit(true)
                onBecameClusterHead?.invoke()
                startHeartbeat()
            } else {
                _isClusterHead.emit(false)
            }

            onElectionCompleted?.invoke(winner.key)
        }

        // Returns to ACTIVE whether or not a winner was found.
        _state.emit(ClusterState.ACTIVE)
        electionId = null
        electionVotes.clear()
    }

    /*
     * Applies the announced election winner: sets the head flag and starts heartbeats if this device
     * won, then returns the cluster to ACTIVE.
     */
    /**
     * Завершение выборов с объявленным победителем
     */
    private suspend fun runElectionResult(winnerId: String) {
        // The winner heads this cluster now, so the old head's leave notice starts no second vote
        _clusterId.value?.let { id -> knownClusters[id]?.let { knownClusters[id] = it.copy(headId = winnerId) } }
        // The winner is compared with this device's id to decide the head flag.
        if (winnerId == deviceId) {
            // Мы стали головой кластера
            _isClusterHead.emit(true)
            // The members that voted are this head's members now
            electionVotes.filterKeys { it != deviceId }.forEach { (id, weight) -> handleMemberJoined(id, weight) }
            // Fires only after the voters have been added as members.
            onBecameClusterHead?.invoke()
            startHeartbeat()
        } else {
            _isClusterHead.emit(false)
        }
        
        // ACTIVE is restored before onElectionCompleted runs, so the callback sees the finished
        // state.
        _state.emit(ClusterState.ACTIVE)
        onElectionCompleted?.invoke(winnerId)
        
        // Сбрасываем выборы
        electionId = null
        electionVotes.clear()
        // Cancelling the pending timer stops awaitElectionTimeout from concluding the same round a
        // second time from its own tally.
        electionJob?.cancel()
    }

    /*
     * Suspends for config.electionTimeout, then calls concludeElection; cancelling the coroutine
     * during the delay skips the conclusion.
     */
    /**
     * Таймаут выборов
     */
    private suspend fun awaitElectionTimeout() {
        delay(config.electionTimeout)
        concludeElection()
    }

    private fun considerMerge() {
        // A candidate fits only if the merged size stays within maxClusterSize. With a max of 10
        // and 3 members here, a cluster announcing 7 qualifies but one announcing 8 does not.
        val candidates = knownClusters.values.filter {
            it.memberCount + memberInfoMap.size <= config.maxClusterSize
        }

        // The qualifying cluster with the fewest members is chosen.
        val nearestCluster = candidates.minByOrNull { it.memberCount }
        if (nearestCluster != null) {
            mergeWithCluster(nearestCluster.clusterId)
        }
    }

    private fun considerSplit() {
        // The size is checked again here before splitting.
        if (memberInfoMap.size > config.maxClusterSize) {
            splitCluster()
        }
    }

    private fun cleanupExpiredMembers() {
        val now = System.currentTimeMillis()
        // This device never expires. Other members stay fresh through HELLO and GATEWAY_ANNOUNCE,
        // which update lastSeen.
        val expired = memberInfoMap.filter { (id, info) ->
            id != deviceId && now - info.lastSeen > config.memberTimeout
        }

        // Each expiry goes through handleMemberLeft, so callbacks and the merge check fire once
        // per member.
        for (memberId in expired.keys) {
            handleMemberLeft(memberId)
        }
    }

    private fun cleanupExpiredClusters() {
        val now = System.currentTimeMillis()
        // A cluster lasts 2 × memberTimeout after its lastAnnounce, which is refreshed by
        // announces and by heartbeats from the recorded head.
        val expired = knownClusters.filter { (_, info) ->
            now - info.lastAnnounce > config.memberTimeout * 2
        }

        for (clusterId in expired.keys) {
            knownClusters.remove(clusterId)
            // Gateway routes to a forgotten cluster are dropped along with it.
            gatewayNodes.remove(clusterId)
        }
    }

    private fun updateMemberSet() {
        // The key snapshot is taken when the coroutine runs, not at call time. Collectors see it
        // after the caller has moved on.
        scope.launch {
            _clusterMembers.emit(memberInfoMap.keys.toSet())
        }
    }

    private fun sendHello() {
        val helloPacket = createHelloMessage()
        sendBroadcast(helloPacket)
        // A node that hears the heads of other clusters is a gateway to them and tells its own
        val reachableClusters = knownClusters.keys.filter { it != _clusterId.value }
        if (_clusterId.value != null && reachableClusters.isNotEmpty()) sendBroadcast(createGatewayAnnounceMessage(reachableClusters))
    }

    private fun sendHeartbeat() {
        val heartbeatPacket = createHeartbeatMessage()
        sendBroadcast(heartbeatPacket)
    }

    private fun announceCluster() {
        val announcePacket = createClusterAnnounceMessage()
        sendBroadcast(announcePacket)
    }

    // Message handlers

    private fun handleHello(packet: Packet) {
        // Hellos with no source, and this device's own echoes, are ignored.
        val senderId = packet.source ?: return
        if (senderId == deviceId) return

        // Update member info if we're in a cluster
        if (_clusterId.value != null && memberInfoMap.containsKey(senderId)) {
            memberInfoMap[senderId]?.let { info ->
                memberInfoMap[senderId] = info.copy(lastSeen = System.currentTimeMillis())
            }
        }
    }

    private fun handleClusterAnnounce(packet: Packet) {
        if (packet.payload.size < 17) return

        // Wrapping at offset 1 skips the type byte. ByteBuffer reads big-endian by default, which
        // matches how the builders write.
        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        // The mask reads the length byte as unsigned, 0 to 255.
        val clusterIdLen = buffer.get().toInt() and 0xFF
        // The id plus the 4-byte member count and 8-byte timestamp must all fit in the remaining
        // bytes.
        if (buffer.remaining() < clusterIdLen + 12) return

        val clusterIdBytes = ByteArray(clusterIdLen)
        buffer.get(clusterIdBytes)
        val announcedClusterId = String(clusterIdBytes, Charsets.UTF_8)

        val memberCount = buffer.getInt()
        val createdAt = buffer.getLong()

        // The sender is taken as the head. A repeated announce overwrites the entry and refreshes
        // lastAnnounce.
        val clusterInfo = ClusterInfo(
            clusterId = announcedClusterId,
            headId = packet.source,
            memberCount = memberCount,
            createdAt = createdAt,
            lastAnnounce = System.currentTimeMillis()
        )

        knownClusters[announcedClusterId] = clusterInfo
    }

    private fun handleJoinRequest(packet: Packet) {
        // Only heads answer join requests.
        if (!_isClusterHead.value) return

        // The request is the type byte plus an 8-byte double weight.
        if (packet.payload.size < 9) return
        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        val weight = buffer.getDouble()

        // Check if we can accept
        if (memberInfoMap.size >= config.maxClusterSize) {
            val rejectPacket = createJoinRejectMessage("Cluster full")
            sendPacket(rejectPacket, packet.source)
            return
        }

        // Accept member
        handleMemberJoined(packet.source, weight)

        // Send accept
        val acceptPacket = createJoinAcceptMessage()
        // The accept carries this head's cluster id, which the joiner adopts.
        sendPacket(acceptPacket, packet.source)
    }

    private fun handleJoinAccept(packet: Packet) {
        // Accepts that arrive after the join timeout has reset the state are ignored.
        if (_state.value != ClusterState.JOINING) return

        if (packet.payload.size < 2) return
        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        val clusterIdLen = buffer.get().toInt() and 0xFF
        if (buffer.remaining() < clusterIdLen) return

        val clusterIdBytes = ByteArray(clusterIdLen)
        buffer.get(clusterIdBytes)
        val joinedClusterId = String(clusterIdBytes, Charsets.UTF_8)

        // The joiner takes its cluster id from the accept payload.
        scope.launch {
            _clusterId.emit(joinedClusterId)
            _isClusterHead.emit(false)
            _state.emit(ClusterState.ACTIVE)

            // Add ourselves to members
            val id = deviceId ?: return@launch
            val selfInfo = ClusterMemberInfo(
                memberId = id,
                weight = calculateWeight(),
                joinedAt = System.currentTimeMillis(),
                lastSeen = System.currentTimeMillis()
            )
            memberInfoMap[id] = selfInfo
            updateMemberSet()

            // The pending entry is removed under the accepted id.
            pendingJoinRequests.remove(joinedClusterId)
            onClusterJoined?.invoke(joinedClusterId)
        }
    }

    private fun handleJoinReject(packet: Packet) {
        // Any reject clears every pending join.
        if (_state.value != ClusterState.JOINING) return

        scope.launch {
            _state.emit(ClusterState.IDLE)
            pendingJoinRequests.clear()
        }
    }

    private fun handleLeaveNotify(packet: Packet) {
        val memberId = packet.source
        if (memberInfoMap.containsKey(memberId)) {
            handleMemberLeft(memberId)
        }

        // If cluster head left and cluster exists, start election
        if (_clusterId.value != null) {
            val info = knownClusters[_clusterId.value]
            if (info?.headId == memberId) {
                startElection()
            }
        }
    }

    private fun handleElectionStart(packet: Packet) {
        if (packet.payload.size < 17) return

        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        val electionIdLen = buffer.get().toInt() and 0xFF
        if (buffer.remaining() < electionIdLen) return

        val electionIdBytes = ByteArray(electionIdLen)
        buffer.get(electionIdBytes)
        // The sender's election id is adopted and local tallies are discarded, even in the middle
        // of an election.
        electionId = String(electionIdBytes, Charsets.UTF_8)

        electionVotes.clear()

        // Participate in election
        participateInElection()
    }

    private fun handleElectionVote(packet: Packet) {
        // Votes that arrive outside ELECTION are dropped.
        if (_state.value != ClusterState.ELECTION) return

        if (packet.payload.size < 9) return
        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        val weight = buffer.getDouble()

        val sourceId = packet.source ?: return
        // One vote per source. A later vote overwrites an earlier one.
        electionVotes[sourceId] = weight
    }

    private fun handleElectionResult(packet: Packet) {
        // A result is accepted in any state and applied asynchronously.
        if (packet.payload.size < 2) return

        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        val winnerIdLen = buffer.get().toInt() and 0xFF
        if (buffer.remaining() < winnerIdLen) return

        val winnerIdBytes = ByteArray(winnerIdLen)
        buffer.get(winnerIdBytes)
        val winnerId = String(winnerIdBytes, Charsets.UTF_8)

        scope.launch {
            runElectionResult(winnerId)
        }
    }

    private fun handleHeartbeat(packet: Packet) {
        val headId = packet.source
        // Heartbeats are ignored outside a cluster.
        val currentClusterId = _clusterId.value ?: return

        knownClusters[currentClusterId]?.let { info ->
            if (info.headId == headId) {
                knownClusters[currentClusterId] = info.copy(lastAnnounce = System.currentTimeMillis())
            }
        }
    }

    private fun handleMergeRequest(packet: Packet) {
        // Every head accepts a merge request without reading its payload.
        if (!_isClusterHead.value) return

        // Accept merge
        val acceptPacket = createMergeAcceptMessage()
        sendPacket(acceptPacket, packet.source)
    }

    private fun handleMergeAccept(packet: Packet) {
        // Acts only on the head that sent MERGE_REQUEST and is waiting in MERGING.
        if (_state.value != ClusterState.MERGING) return

        // The cluster that the accepting head announced, which joinCluster looks up as well
        val acceptingClusterId = knownClusters.values.firstOrNull { it.headId == packet.source }?.clusterId ?: return

        scope.launch {
            // The members are told to go, as by a split: they drop this cluster and join one they hear of
            sendBroadcast(createSplitNotifyMessage(memberInfoMap.keys.filter { it != deviceId }))
            // Local state is cleared before joinCluster, because joinCluster does nothing unless
            // the state is IDLE.
            _clusterId.emit(null)
            _isClusterHead.emit(false)
            _state.emit(ClusterState.IDLE)
            memberInfoMap.clear()
            updateMemberSet()

            // This head joins the accepting cluster as a member
            joinCluster(acceptingClusterId)
        }
    }

    private fun handleSplitNotify(packet: Packet) {
        if (packet.payload.size < 2) return

        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        // The count is unsigned. Entries that do not fit are skipped, so a truncated payload
        // yields fewer ids.
        val count = buffer.get().toInt() and 0xFF

        val newClusterMembers = mutableListOf<String>()
        repeat(count) {
            if (buffer.remaining() >= 1) {
                val len = buffer.get().toInt() and 0xFF
                if (buffer.remaining() >= len) {
                    val memberBytes = ByteArray(len)
                    buffer.get(memberBytes)
                    newClusterMembers.add(String(memberBytes, Charsets.UTF_8))
                }
            }
        }

        // Check if we're in the new cluster
        if (newClusterMembers.contains(deviceId)) {
            // Reset and form a new cluster
            scope.launch {
                // The cluster split from is not one to rejoin
                _clusterId.value?.let { knownClusters.remove(it) }
                // Resetting to IDLE is required because initiateClusterFormation runs only from
                // IDLE.
                _clusterId.emit(null)
                _isClusterHead.emit(false)
                _state.emit(ClusterState.IDLE)
                memberInfoMap.clear()
                updateMemberSet()

                // Start new cluster formation
                initiateClusterFormation()
            }
        }
    }

    private fun handleGatewayAnnounce(packet: Packet) {
        if (packet.payload.size < 2) return

        val buffer = ByteBuffer.wrap(packet.payload, 1, packet.payload.size - 1)
        // Same layout as SPLIT_NOTIFY: an unsigned count, then length-prefixed ids.
        val count = buffer.get().toInt() and 0xFF

        val reachableClusters = mutableSetOf<String>()
        repeat(count) {
            if (buffer.remaining() >= 1) {
                val len = buffer.get().toInt() and 0xFF
                if (buffer.remaining() >= len) {
                    val clusterBytes = ByteArray(len)
                    buffer.get(clusterBytes)
                    reachableClusters.add(String(clusterBytes, Charsets.UTF_8))
                }
            }
        }

        // Update gateway info
        val sourceId = packet.source ?: return
        val info = memberInfoMap[sourceId]
        if (info != null) {
            // An empty list clears isGateway and refreshes lastSeen.
            memberInfoMap[sourceId] = info.copy(
                isGateway = reachableClusters.isNotEmpty(),
                neighborClusters = reachableClusters,
                lastSeen = System.currentTimeMillis()
            )
        }

        // Record gateway routes
        for (clusterId in reachableClusters) {
            // Each listed cluster gains this sender as a route, including senders that are not
            // members here.
            gatewayNodes[clusterId] = (gatewayNodes[clusterId] ?: emptySet()) + sourceId
        }
    }

    // Message builders

    private fun createHelloMessage(): ByteArray {
        // Layout: type, id length, id, weight as a double, head flag byte. An empty id means the
        // sender is in no cluster.
        val clusterId = _clusterId.value ?: ""
        val clusterIdBytes = clusterId.toByteArray(Charsets.UTF_8)
        val weight = calculateWeight()

        val buffer = ByteBuffer.allocate(1 + 1 + clusterIdBytes.size + 8 + 1)
        buffer.put(ClusterMessageType.HELLO.value)
        buffer.put(clusterIdBytes.size.toByte())
        buffer.put(clusterIdBytes)
        buffer.putDouble(weight)
        buffer.put(if (_isClusterHead.value) 1.toByte() else 0.toByte())

        return buffer.array()
    }

    private fun createClusterAnnounceMessage(): ByteArray {
        val clusterId = _clusterId.value ?: ""
        val clusterIdBytes = clusterId.toByteArray(Charsets.UTF_8)

        // Layout matching handleClusterAnnounce: 1 + 1 + id + 4 + 8. A 16-byte id gives 30 bytes,
        // which passes the 17-byte minimum.
        val buffer = ByteBuffer.allocate(1 + 1 + clusterIdBytes.size + 4 + 8)
        buffer.put(ClusterMessageType.CLUSTER_ANNOUNCE.value)
        buffer.put(clusterIdBytes.size.toByte())
        buffer.put(clusterIdBytes)
        buffer.putInt(memberInfoMap.size)
        // The timestamp field carries the send time and is stored as createdAt by receivers.
        buffer.putLong(System.currentTimeMillis())

        return buffer.array()
    }

    private fun createJoinRequestMessage(targetClusterId: String): ByteArray {
        val weight = calculateWeight()

        // 9 bytes, matching the minimum in handleJoinRequest.
        val buffer = ByteBuffer.allocate(1 + 8)
        buffer.put(ClusterMessageType.JOIN_REQUEST.value)
        buffer.putDouble(weight)

        return buffer.array()
    }

    private fun createJoinAcceptMessage(): ByteArray {
        val clusterId = _clusterId.value ?: ""
        val clusterIdBytes = clusterId.toByteArray(Charsets.UTF_8)

        // Layout read by handleJoinAccept: type, id length, id.
        val buffer = ByteBuffer.allocate(1 + 1 + clusterIdBytes.size)
        buffer.put(ClusterMessageType.JOIN_ACCEPT.value)
        buffer.put(clusterIdBytes.size.toByte())
        buffer.put(clusterIdBytes)

        return buffer.array()
    }

    private fun createJoinRejectMessage(reason: String?): ByteArray {
        val s = reason ?: ""
        val reasonBytes = s.toByteArray(Charsets.UTF_8)

        // Layout: type, reason length, reason bytes.
        val buffer = ByteBuffer.allocate(1 + 1 + reasonBytes.size)
        buffer.put(ClusterMessageType.JOIN_REJECT.value)
        buffer.put(reasonBytes.size.toByte())
        buffer.put(reasonBytes)

        return buffer.array()
    }

    private fun createLeaveNotifyMessage(): ByteArray {
        // A single type byte. The packet source identifies who is leaving.
        val buffer = ByteBuffer.allocate(1)
        buffer.put(ClusterMessageType.LEAVE_NOTIFY.value)
        return buffer.array()
    }

    private fun createElectionStartMessage(electionId: String?): ByteArray {
        val s = electionId ?: ""
        val electionIdBytes = s.toByteArray(Charsets.UTF_8)

        // Layout read by handleElectionStart: type, id length, id.
        val buffer = ByteBuffer.allocate(1 + 1 + electionIdBytes.size)
        buffer.put(ClusterMessageType.ELECTION_START.value)
        buffer.put(electionIdBytes.size.toByte())
        buffer.put(electionIdBytes)

        return buffer.array()
    }

    private fun createElectionVoteMessage(electionId: String, weight: Double): ByteArray {
        // 9 bytes, matching the minimum in handleElectionVote.
        val buffer = ByteBuffer.allocate(1 + 8)
        buffer.put(ClusterMessageType.ELECTION_VOTE.value)
        buffer.putDouble(weight)

        return buffer.array()
    }

    private fun createElectionResultMessage(electionId: String, winnerId: String?): ByteArray {
        val s = winnerId ?: ""
        val winnerIdBytes = s.toByteArray(Charsets.UTF_8)

        // Layout read by handleElectionResult: type, winner id length, winner id.
        val buffer = ByteBuffer.allocate(1 + 1 + winnerIdBytes.size)
        buffer.put(ClusterMessageType.ELECTION_RESULT.value)
        buffer.put(winnerIdBytes.size.toByte())
        buffer.put(winnerIdBytes)

        return buffer.array()
    }

    private fun createHeartbeatMessage(): ByteArray {
        val clusterId = _clusterId.value ?: ""
        val clusterIdBytes = clusterId.toByteArray(Charsets.UTF_8)

        // Layout: type, id length, id, member count. handleHeartbeat reads only the packet source.
        val buffer = ByteBuffer.allocate(1 + 1 + clusterIdBytes.size + 4)
        buffer.put(ClusterMessageType.HEARTBEAT.value)
        buffer.put(clusterIdBytes.size.toByte())
        buffer.put(clusterIdBytes)
        buffer.putInt(memberInfoMap.size)

        return buffer.array()
    }

    private fun createMergeRequestMessage(targetClusterId: String?): ByteArray {
        val s = targetClusterId ?: ""
        val targetIdBytes = s.toByteArray(Charsets.UTF_8)
        val value = _clusterId.value ?: ""
        val currentIdBytes = value.toByteArray(Charsets.UTF_8)

        // Layout: type, target id with its length, own id with its length, member count.
        val buffer = ByteBuffer.allocate(1 + 1 + targetIdBytes.size + 1 + currentIdBytes.size + 4)
        buffer.put(ClusterMessageType.MERGE_REQUEST.value)
        buffer.put(targetIdBytes.size.toByte())
        buffer.put(targetIdBytes)
        buffer.put(currentIdBytes.size.toByte())
        buffer.put(currentIdBytes)
        buffer.putInt(memberInfoMap.size)

        return buffer.array()
    }

    private fun createMergeAcceptMessage(): ByteArray {
        val clusterId = _clusterId.value ?: ""
        val clusterIdBytes = clusterId.toByteArray(Charsets.UTF_8)

        // Layout: type, id length, id.
        val buffer = ByteBuffer.allocate(1 + 1 + clusterIdBytes.size)
        buffer.put(ClusterMessageType.MERGE_ACCEPT.value)
        buffer.put(clusterIdBytes.size.toByte())
        buffer.put(clusterIdBytes)

        return buffer.array()
    }

    private fun createSplitNotifyMessage(newClusterMembers: List<String>): ByteArray {
        // The first pass sizes the buffer: type + count, plus one length byte and the bytes of
        // each id. Example: ids "ab" and "cde" give 2 + 3 + 4 = 9 bytes.
        var totalSize = 1 + 1
        for (member in newClusterMembers) {
            val bytes = member.toByteArray(Charsets.UTF_8)
            totalSize += 1 + bytes.size
        }

        val buffer = ByteBuffer.allocate(totalSize)
        buffer.put(ClusterMessageType.SPLIT_NOTIFY.value)
        // The count is written as a single byte.
        buffer.put(newClusterMembers.size.toByte())
        for (memberId in newClusterMembers) {
            val memberBytes = memberId.toByteArray(Charsets.UTF_8)
            buffer.put(memberBytes.size.toByte())
            buffer.put(memberBytes)
        }

        return buffer.array()
    }

    private fun createGatewayAnnounceMessage(reachableClusters: List<String>): ByteArray {
        // Same layout as SPLIT_NOTIFY (count, then length-prefixed ids), as handleGatewayAnnounce reads it
        return createSplitNotifyMessage(reachableClusters).also { it[0] = ClusterMessageType.GATEWAY_ANNOUNCE.value }
    }

    // Helper methods

    private fun sendPacket(data: ByteArray, destination: String?) {
        // Unicast CONTROL packet. The destination may be null when the sender of the triggering
        // packet was unknown.
        val packet = Packet(
            source = deviceId,
            destination = destination,
            payload = data,
            type = PacketType.CONTROL
        )
        // Each send is its own coroutine, so two sends in a row are not guaranteed to reach
        // collectors in call order.
        scope.launch { _outgoingPackets.emit(packet) }
    }

    private fun sendBroadcast(data: ByteArray) {
        // Broadcasts use the destination string "broadcast".
        val packet = Packet(
            source = deviceId,
            destination = "broadcast",
            payload = data,
            type = PacketType.CONTROL
        )
        scope.launch { _outgoingPackets.emit(packet) }
    }
}
