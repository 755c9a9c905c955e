/*
 * Applies the announced election winner: sets the head flag and starts heartbeats if this device
 * won, then returns the cluster to ACTIVE.
 */
package pro.fenmeto.meshed.cluster

/**
 * Завершение выборов с объявленным победителем
 */
private suspend fun ClusterManager.runElectionResult(winnerId: String) {
    if (winnerId == deviceId) {
        // Мы стали головой кластера
        _isClusterHead.emit(true)
        onBecameClusterHead?.invoke()
        startHeartbeat()
    } else {
        _isClusterHead.emit(false)
    }
    
    _state.emit(ClusterState.ACTIVE)
    onElectionCompleted?.invoke(winnerId)
    
    // Сбрасываем выборы
    electionId = null
    electionVotes.clear()
    electionJob?.cancel()
}
