package pro.fenmeto.meshed.config

/**
 * Configuration container for all routing algorithms.
 * Provides default configurations for each routing protocol.
 *
 * @property aodvConfig Configuration for AODV routing
 * @property gossipConfig Configuration for Gossip routing
 * @property floodingConfig Configuration for Flooding routing
 * @property multipathConfig Configuration for Multipath routing
 * @property olsrConfig Configuration for OLSR routing
 * @property qosConfig Configuration for QoS routing
 */
data class RouterConfig(
    val aodvConfig: AodvConfig = AodvConfig(),
    val gossipConfig: GossipConfig = GossipConfig(),
    val floodingConfig: FloodingConfig = FloodingConfig(),
    val multipathConfig: MultipathConfig = MultipathConfig(),
    val olsrConfig: OlsrConfig = OlsrConfig(),
    val qosConfig: QosConfig = QosConfig()
)
