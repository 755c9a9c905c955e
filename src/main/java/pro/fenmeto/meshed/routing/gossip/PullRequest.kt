package pro.fenmeto.meshed.routing.gossip

/**
 * Request from peer to fill in missing messages.
 *
 * @property requestId Unique ID for this request
 * @property peerId Peer making the request
 * @property requestedIds List of message IDs we want
 * @property timestamp When request was created
 */
data class PullRequest(
    val requestId: String?,
    val peerId: String?,
    val requestedIds: List<String>,
    val timestamp: Long
)
