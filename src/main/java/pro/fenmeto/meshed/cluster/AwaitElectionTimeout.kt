/*
 * Suspends for config.electionTimeout, then calls concludeElection; cancelling the coroutine
 * during the delay skips the conclusion.
 */
package pro.fenmeto.meshed.cluster

import kotlinx.coroutines.delay

/**
 * Таймаут выборов
 */
private suspend fun ClusterManager.awaitElectionTimeout() {
    delay(config.electionTimeout)
    concludeElection()
}
